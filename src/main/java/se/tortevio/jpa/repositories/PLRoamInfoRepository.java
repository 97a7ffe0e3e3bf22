/*
 * Roam info per raw label barcode, with one JPQL bulk update that sets roam level and sweep
 * together.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.PLRoamInfoEntity;

@Repository
public interface PLRoamInfoRepository extends CrudRepository<PLRoamInfoEntity, String> {

    /**
     * A bulk update never inserts, so a barcode without a row changes nothing. Already loaded
     * entities are not refreshed, and a transaction is needed.
     */
    @Modifying
    @Query("update PLRoamInfoEntity plri SET plri.roamLevel=:rlevel, plri.roamSweep=:rsweep WHERE plri.rawPlBarcode=:barcode")
    void saveRoamLevelValues(@Param("rlevel") int rlevel, @Param("rsweep") int rsweep, @Param("barcode") String rawBarcode);
}
