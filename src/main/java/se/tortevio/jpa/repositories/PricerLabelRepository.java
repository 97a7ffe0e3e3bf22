/*
 * Spring Data repository for PricerLabelEntity rows keyed by a String id, where most writes are
 * single-column JPQL updates matched on rawBarcode and most reads are filters or grouped counts.
 * The custom finder declared in PricerLabelRepositoryCustom is merged into this interface from
 * PricerLabelRepositoryImpl. Every @Modifying query must run inside a transaction, and as a bulk
 * statement it skips the persistence context, so entities already loaded keep their old values
 * until they are reloaded.
 */
package se.tortevio.jpa.repositories;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;
import se.tortevio.jpa.entity.PricerLabelEntity;
import se.tortevio.jpa.entity.PricerLabelHomeTransceivers;

@Repository
public interface PricerLabelRepository extends CrudRepository<PricerLabelEntity, String>, PricerLabelRepositoryCustom {
    /**
     * Navigating p.serverAccessCode.accessCode creates an inner join, so only labels that have a
     * server access code are considered. Among those, only labels with plState 0 are returned, and
     * the label's own accessCode is compared against that linked code.
     */
    @Query("select p from #{#entityName} p where (p.accessCode = null or p.accessCode != p.serverAccessCode.accessCode) and p.plState = 0")
    List<PricerLabelEntity> findByServerAccessCodeIsInvalid();

    /**
     * Native SQL that names the table and the PLBARCODE and ACCESS_CODE_RELEASED columns directly,
     * so renaming the entity's columns must be repeated here by hand.
     */
    @Modifying
    @Query(value = "UPDATE pricerlabel SET ACCESS_CODE_RELEASED=1 WHERE PLBARCODE=:barcode", nativeQuery = true)
    void setAccessCodeReleased(@Param("barcode") String barcode);

    /**
     * The same pattern holds for each update below: matching rows on rawBarcode, a barcode with no
     * row changes nothing and raises no error.
     */
    @Modifying
    @Query("update PricerLabelEntity pl SET pl.keycodeStatus=:kc WHERE pl.rawBarcode=:barcode")
    void saveKeyCodeStatus(@Param("kc") byte keyCodeStatus, @Param("barcode") String barcode);

    @Modifying
    @Query("update PricerLabelEntity pl SET pl.preloaded=:pre WHERE pl.rawBarcode=:barcode")
    void savePreloaded(@Param("pre") Boolean preloaded, @Param("barcode") String barcode);

    /**
     * Returns a count rather than a boolean, and the caller decides what a non-zero result means;
     * for example, three preloaded labels return 3 for true.
     */
    @Query("select count(pl) from PricerLabelEntity pl where pl.preloaded=:val")
    long isAnyEslPreloaded(@Param("val") Boolean preloaded);

    @Modifying
    @Query("update PricerLabelEntity pl SET pl.batteryState=:bs WHERE pl.rawBarcode=:barcode")
    void saveEslBatteryState(@Param("bs") ESLBatteryState batteryState, @Param("barcode") String barcode);

    @Modifying
    @Query("update PricerLabelEntity pl SET pl.lowBatteryDate=:lbd WHERE pl.rawBarcode=:barcode")
    void saveEslLowBatteryDate(@Param("lbd") Date lowBatteryDate, @Param("barcode") String barcode);

    @Modifying
    @Query("update PricerLabelEntity pl SET pl.lastOverlayData=:ovl WHERE pl.rawBarcode=:barcode")
    void saveLastOverlayData(@Param("ovl") String overlayData, @Param("barcode") String barcode);

    @Modifying
    @Query("update PricerLabelEntity pl SET pl.accessCode=:ac WHERE pl.rawBarcode=:barcode")
    void saveAccessCode(@Param("ac") Integer accessCode, @Param("barcode") String barcode);

    /**
     * Each element is an Object[] of {plState, count}, for example states 0, 0 and 1 give [[0, 2],
     * [1, 1]]. Because COUNT ignores nulls, a null state group reports 0.
     */
    @Query("SELECT pl.plState, COUNT(pl.plState) FROM PricerLabelEntity pl GROUP BY pl.plState")
    List<Object> getEslStates();

    @Query("SELECT pl.batteryState, COUNT(pl.batteryState) FROM PricerLabelEntity pl GROUP BY pl.batteryState")
    List<Object> getEslBatteryStates();

    /**
     * Counts joined PRICERLABEL–ECLINK rows, so a label with two ECLINK rows is counted twice.
     */
    @Query(value = "SELECT COUNT(*) FROM PRICERLABEL, ECLINK WHERE PRICERLABEL.PLID = ECLINK.LINPLIDREF AND PRICERLABEL.PLTYPEIDREF IN (1224)", nativeQuery = true)
    long getNumIrKeys();

    /**
     * Writes both columns in one statement, so the list and its sweep flag always change together.
     */
    @Modifying
    @Query("update PricerLabelEntity pl SET pl.homeTrxList=:homeTrxList, pl.fullSweepRequired=:fullSweepRequired WHERE pl.rawBarcode=:barcode")
    void saveHomeTrxList(@Param("homeTrxList") String homeTrxList, @Param("fullSweepRequired") boolean isFullSweepRequired, @Param("barcode") String barcode);

    /**
     * The constructor expression needs PricerLabelHomeTransceivers to have a constructor that
     * takes (rawBarcode, homeTrxList) in this order; all labels are loaded at once, with no
     * paging.
     */
    @Query("SELECT new se.tortevio.jpa.entity.PricerLabelHomeTransceivers(pl.rawBarcode, pl.homeTrxList) from PricerLabelEntity pl")
    List<PricerLabelHomeTransceivers> findAllPricerLabelHomeTransceivers();
}
