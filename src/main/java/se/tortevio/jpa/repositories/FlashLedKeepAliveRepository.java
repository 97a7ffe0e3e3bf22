/*
 * Stores labels that should keep flashing their LED, looked up and deleted by raw barcode. A
 * native join against pricerlabel reports which label type and home transmitter list combinations
 * those labels cover.
 */
package se.tortevio.jpa.repositories;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.FlashLedKeepAliveEntity;

@Repository
public interface FlashLedKeepAliveRepository extends CrudRepository<FlashLedKeepAliveEntity, Long> {
    /**
     * JPQL bulk delete by raw barcode; it touches no already loaded entities and needs an active
     * transaction.
     */
    @Modifying
    @Query(value = "delete from FlashLedKeepAliveEntity f where f.rawBarcode = :barcode")
    void delete(@Param("barcode") String barcode);

    /**
     * Grouping on both columns yields each distinct (PLTYPEIDREF, HOME_TRX_LIST) pair once.
     * Because two columns are selected, each list element is an Object[] with the type id first.
     */
    @Query(value = "SELECT p.PLTYPEIDREF, p.HOME_TRX_LIST FROM pricerlabel p, flash_led_keep_alive l WHERE p.PLBARCODE=l.BARCODE GROUP BY p.HOME_TRX_LIST, p.PLTYPEIDREF", nativeQuery = true)
    List<Object> getTypeAndHomeTrxList();

    /**
     * Empty Optional when no entity has this raw barcode.
     */
    Optional<FlashLedKeepAliveEntity> findByRawBarcode(String rawBarcode);
}
