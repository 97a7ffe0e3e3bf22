/*
 * Keeps one timestamped row per barcode that needs a verification ping. addOrUpdate inserts a row
 * or refreshes it, and deleteByLastUpdateBefore clears rows whose timestamp has gone stale.
 */
package se.tortevio.jpa.repositories;

import java.util.Date;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import se.tortevio.jpa.entity.PricerLabelRequiresVerificationPingEntity;

public interface PricerLabelRequiresVerificationPingRepository extends CrudRepository<PricerLabelRequiresVerificationPingEntity, String> {

    /**
     * A MySQL-style upsert: a barcode that already exists only gets LAST_UPDATE refreshed. The
     * timestamp comes from the database clock through NOW(), not from the JVM.
     */
    @Modifying
    @Query(nativeQuery = true, value = "INSERT INTO pricerlabel_requires_verification_ping (BARCODE, LAST_UPDATE) VALUES (:barcode, NOW()) ON DUPLICATE KEY UPDATE LAST_UPDATE=NOW()")
    void addOrUpdate(@Param("barcode") String barcode);

    /**
     * A derived delete that removes only rows with LAST_UPDATE strictly earlier than the given
     * date.
     */
    @Modifying
    void deleteByLastUpdateBefore(Date date);
}
