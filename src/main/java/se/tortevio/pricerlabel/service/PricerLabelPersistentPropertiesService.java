package se.tortevio.pricerlabel.service;

import java.util.List;
import java.util.Set;

import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;
import se.tortevio.basesupport.pojo.globalenum.FirmwareState;
import se.tortevio.basesupport.pojo.globalenum.HardwareState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.esl.type.EslFirmwareVersion;
import se.tortevio.pricerlabel.PricerLabelPersistentProperties;

/**
 * Reads and writes per-label properties stored in the database, keyed by label barcode.
 * Transaction requirements differ per method, as each method's own comment states.
 */
public interface PricerLabelPersistentPropertiesService {
    /**
     * Check if entity exist in the database specified by barcode, if not a new entity
     * will be created for it.
     * Must be run within transaction.
     */
    void createNewIfNotAlreadyExisting(ValidESLBarcode validBarcode);

    /**
     * Update PersistentProperties.home_trx_list stored in database.
     * If persistent property do not exist then new will be created. Old stored value will be overwritten with no
     * question.
     * Must be run within transaction
     *
     * @param validBarcode entity that uniquely identifies the database entry to which to aim the data
     * @param homeTrxList database format of home_trx_list
     */
    void updateHomeTrxList(QueryExecutor queryExecutor, ValidESLBarcode validBarcode, String homeTrxList);

    /**
     * Get Persistent properties.home_trx_list that are stored in database for label specified
     * by barcode. If no persistent properties found then null will be returned.
     * This method do NOT need to be run within transaction context.
     *
     * @param validBarcode entity that uniquely identifies the database entry to which to aim the data
     */
    String getHomeTrxListFor(ValidESLBarcode validBarcode);


    /**
     * Update firmware state in database,
     * and also update current or lastKnown firmware version depending on new FirmwareState,
     * Creates PersistentProperty if not found.
     * Be aware, null firmware version, will not overwrite old values in database
     *
     * @param currentFirmwareVersion (may be null)
     */
    void updateFirmwareStateAndVersion(ValidESLBarcode validBarcode, FirmwareState firmwareState, Integer currentFirmwareVersion);


    /**
     * Get FirmwareState from db if found, else NULL
     */
    FirmwareState getFirmwareState(ValidESLBarcode validESLBarcode);

    /**
     * get current firmware version
     */
    int getFirmwareVersion(ValidESLBarcode validESLBarcode);

    /**
     * Get hardware revision from database
     */
    byte getHardwareRevision(ValidESLBarcode validESLBarcode);

    /**
     * Returns the HardwareState type, unlike getHardwareRevision, which returns the raw revision
     * byte.
     */
    HardwareState getHardwareState(ValidESLBarcode validESLBarcode);

    /**
     * Create or update label as having the given hardware revision
     */
    void updateHardwareRevision(ValidESLBarcode validESLBarcode, Byte hwRev);

    /**
     * Create or update label as having the given firmware state
     */
    void updateFirmwareState(ValidESLBarcode validESLBarcode, FirmwareState newState);

    /**
     * Create or update label to have given eslFeatures
     */
    void updateEslFeatures(ValidESLBarcode validESLBarcode, EslFeature feature);

    /**
     * Get esl features from database
     */
    Integer getEslFeatures(ValidESLBarcode validESLBarcode);

    /**
     * Get current Esl firmware version as EslFirmwareVersion
     */
    EslFirmwareVersion getEslFirmwareVersion(ValidESLBarcode eslBarcode);

    /**
     * Create or update label to that it has been updated now
     */
    void updateLastDisplayUpdate(ValidESLBarcode validESLBarcode);

    /**
     * Keyed by barcode like the other updates. No QueryExecutor is passed, so the implementation
     * decides the transaction handling.
     */
    void updateBatteryState(ValidESLBarcode validESLBarcode, ESLBatteryState batteryState);

    /**
     * Takes no time argument, so the stored time is chosen by the implementation, as with
     * updateLastDisplayUpdate.
     */
    void updateLastLinkTime(ValidESLBarcode validESLBarcode);

    /**
     * toggleBit is passed through as given; the stored time is chosen by the implementation.
     */
    void updateLastUpdateTime(ValidESLBarcode validESLBarcode, boolean toggleBit);

    /**
     * Records the ProtocolSpecification passed in for the label.
     */
    void updateLastAckedProtocol(ValidESLBarcode validESLBarcode, ProtocolSpecification spec);

    /**
     * Load a batch of persistent properties
     */
    List<PricerLabelPersistentProperties> getAllPersistentPropertiesInBarcodeBatch(Set<String> validedBarcodeBatch);

    /**
     * Adds a single checked revision at a time; nothing is replaced wholesale.
     */
    void addCheckedHardwareRevision(ValidESLBarcode eslBarcode, Byte hwRev);
    /**
     * Returned as a Set, so a revision appears at most once.
     */
    Set<Byte> getCheckedHardwareRevisions(ValidESLBarcode eslBarcode);

    /**
     * Adds a single checked feature at a time.
     */
    void addCheckedEslFeature(ValidESLBarcode eslBarcode, EslFeature checkedFeature);
    /**
     * Returns a boxed Integer, like getEslFeatures, rather than the EslFeature type passed in.
     */
    Integer getCheckedEslFeatures(ValidESLBarcode eslBarcode);

}
