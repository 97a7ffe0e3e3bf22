/*
 * Enum naming every server status value. getKey gives the camel-case name used in the status sent
 * to the page, and isPersist marks the counters that survive a restart. ESLState and
 * ESLBatteryState refer to the STATE_ and BATTERY_ constants, so each label state and battery
 * state count has its own key.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * A value shown on the server status page. The key is the value's name in the status sent to
 * the page. Values marked persist are counters that are saved and restored on start-up, so they
 * must hold numbers.
 */
public enum ServerStatusKey {
    BACKOFFICE_IN_PROGRESS("backofficeInProgress", false),
    BACKOFFICE_NUMBER_OF_ENTRIES("backofficeNumberOfEntries", false),
    BACKOFFICE_PROCESS_START_TIME("backofficeProcessStartTime", false),
    BACKOFFICE_PROGRESS("backofficeProgress", false),
    COMMAND_STATISTICS("commandStatistics", false),
    DATAFILE_IN_PROGRESS("datafileInProgress", false),
    DATAFILE_NAME("datafileName", false),
    DATAFILE_PROCESS_START_TIME("datafileProcessStartTime", false),
    DATAFILE_PROGRESS("datafileProgress", false),
    DATAFILE_SIZE("datafileSize", false),
    ITEM_UPDATES("itemUpdates", false),
    LABEL_UPDATES("labelUpdates", false),
    MESSAGEFILE_NAME("messagefileName", false),
    MESSAGEFILE_QUEUE_LENGTH("messagefileQueueLength", false),
    NUM_IR_KEYS("numIrKeys", false),
    /**
     * Only these three PL request counters, TOTAL_UPDATES and the two transmitted frame counters
     * are persisted; values under these keys must be numbers, because they are restored on
     * start-up.
     */
    PL_REQUESTS_IN_PROGRESS("plRequestsInProgress", true),
    PL_REQUESTS_PROCESSED("plRequestsProcessed", true),
    PL_REQUESTS_TRANSMITTED("plRequestsTransmitted", true),
    PRICE_UPDATES("priceUpdates", false),
    QUEUE_LENGTH("queueLength", false),
    RESULTFILE_ENTRIES("resultfileEntries", false),
    RESULTFILE_PROCESS_START_TIME("resultfileProcessStartTime", false),
    RESULTFILE_PROGRESS("resultfileProgress", false),
    RESULT_IN_PROGRESS("resultInProgress", false),
    RESULT_QUEUE_LENGTH("resultQueueLength", false),
    STATE_FAIL("stateFail", false),
    STATE_OK("stateOk", false),
    STATE_ROAMING("stateRoaming", false),
    STATE_WFU("stateWfu", false),
    TOTAL_UPDATES("totalUpdates", true),
    TRANSMISSION_EFFICIENCY("transmissionEfficiency", false),
    TRANSMISSION_PRIORITY("transmissionPriority", false),
    TRANSMISSION_PROTOCOL("transmissionProtocol", false),
    /**
     * Holds a TransmissionRequestSnapshot rather than a number, which is allowed only because
     * persist is false.
     */
    TRANSMISSION_REQUEST_SNAPSHOT("transmissionRequestSnapshot", false),
    TRANSMISSION_START("transmissionStart", false),
    TRANSMITTED_IR_FRAMES("transmittedIrFrames", true),
    TRANSMITTED_MISC_FRAMES("transmittedMiscFrames", true),
    TRANSMITTING_BASESTATION("transmittingBasestation", false),
    TRANSMITTING_TRX_GROUP("transmittingTrxGroup", false),
    WAITING_FOR_BROADCAST("waitingForBroadcast", false),
    WAITING_FOR_INFO("waitingForInfo", false),
    WAITING_FOR_NON_VIEW_BASED("waitingForNonViewBased", false),
    WAITING_FOR_OFF("waitingForOff", false),
    WAITING_FOR_PRELOAD("waitingForPreload", false),
    WAITING_FOR_PRICE("waitingForPrice", false),
    WAITING_FOR_ROAM("waitingForRoam", false),
    WORK_QUEUE_LENGTH("workQueueLength", false),
    BATTERY_OK("batteryOk", false),
    BATTERY_LOW("batteryLow", false),
    BATTERY_UNKNOWN("batteryUnknown", false);

    /**
     * Must be unique across constants, since it names the value in the status sent to the page;
     * two constants sharing a key could not be told apart there.
     */
    private final String key;
    /**
     * When true, the value is saved and restored on start-up, so only numeric counters should set
     * it.
     */
    private final boolean persist;

    ServerStatusKey(String key, boolean persist) {
        this.key = key;
        this.persist = persist;
    }

    public String getKey() {
        return key;
    }

    public boolean isPersist() {
        return persist;
    }
}
