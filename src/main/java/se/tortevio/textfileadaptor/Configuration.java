/*
 * Holds every tab's ConfigData in a static map keyed by tab id and chooses which tab is due for
 * scanning next. The map's writers and readers synchronize on the class;
 * setCurrentConfigDataToNext stamps the chosen tab's scan time and publishes a clone of it through
 * getCurrentConfigData, or null when nothing is due.
 */
package se.tortevio.textfileadaptor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Static holder keeping track of configuration data.
 * Access the configuration data through the getConfigData() method.
 *
 * The class maintains a map of configuration items, keyed by tab id.
 */
final class Configuration {
    /*
     * Datafile constants
     */
    static final byte DATAFILE = 0;
    static final byte FLAGFILE = 1;
    static final byte VARIABLELENGTHFORMAT = 0;
    static final byte FIXEDLENGTHFORMAT = 1;
    public static final byte SCANMETHODLOCALDIRECTORY = 0;
    static final byte SCANMETHODFTPSERVER = 1;
    private static Map<Integer, ConfigData> configDataMap = new HashMap<>();
    private static ConfigData currentConfigData = null;

    static ConfigData getCurrentConfigData() {
        return currentConfigData;
    }

    static synchronized void setCurrentConfigDataToNext() {
        ConfigData cd = null;
        Long minDelay = null;
        // Cleared first, so callers see null whenever no tab is due or no tab exists.
        currentConfigData = null;
        Date d = new Date();
        for (Map.Entry<Integer, ConfigData> entry : configDataMap.entrySet()) {
            long delay;
            if (entry.getValue().getLastScanDate() == null) { // First scan
                cd = entry.getValue();
                minDelay = (long) 0;
                break;
            }
            // Remaining wait in milliseconds, e.g. last scan at t=0, interval 10 and now t=4000
            // gives 0 + 10000 - 4000 = 6000, so that tab is not yet due; a negative value means it
            // is overdue.
            delay = entry.getValue().getLastScanDate().getTime() + (1000 * entry.getValue().getScanInterval()) - d.getTime();
            if (minDelay == null || delay < minDelay) {   // Smallest delay
                minDelay = delay;
                cd = entry.getValue();
            }
        }
        if (cd != null) {   // if tabs
            if (minDelay <= 0) { // if scan time is here
                // The date is stamped before cloning, so both the stored tab and the copy carry
                // the new scan time.
                cd.setLastScanDate(d);
                Configuration.currentConfigData = (ConfigData) cd.clone();
            }
        }
    }

    static synchronized void saveConfigData(ConfigData configData) {
        configDataMap.put(configData.getTabId(),configData);
    }

    static synchronized void removeConfigData(int configIndex){
        configDataMap.remove(configIndex);
    }

    static synchronized void setConfigDataMap(Map<Integer, ConfigData> configDataMap) {
        // Entries are copied into the existing map, so later changes to the argument do not reach
        // it.
        Configuration.configDataMap.clear();
        Configuration.configDataMap.putAll(configDataMap);
    }

    static synchronized ConfigData getConfigData(int identifier) {
        return configDataMap.get(identifier);
    }

    static synchronized Map<Integer,String> getAllTextAdapters(){
        // TreeMap orders the returned id-to-alias pairs by tab id.
        Map<Integer, String> map = new TreeMap<>();
        for (Map.Entry<Integer, ConfigData> entry : configDataMap.entrySet()) {
            map.put(entry.getKey(),entry.getValue().getTabAlias());
        }

        return map;
    }

    private Configuration() { // not instantiated
    }

}
