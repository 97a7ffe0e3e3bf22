/*
 * Groups database table names into categories for PRC creation and dumps the data of a chosen list
 * of tables into a directory. Each name becomes a data-only Table, SYSTEMPARAMETER gets patterns
 * that leave out store-specific keys, and each Table is handed to its own TableCreateUtil in list
 * order. Every category list is fixed except the system configuration list, which is rebuilt on
 * each call.
 */
package se.tortevio.prc_new;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.assertj.core.util.Lists;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.util.OperatingSystemUtil;

public class PrcTableUtil extends PrcCreateUtil {

    private static final List<String> eslConfigTables;
    private static final List<String> eslLinkDataTables;
    private static final List<String> itemDataTables;
    private static final List<String> jobTables;
    private static final List<String> infraTables;
    private static final List<String> historyTables;
    private static final List<String> licenseTables;

    static {
        eslConfigTables = Collections.singletonList("ECIRKEY");

        eslLinkDataTables = Arrays.asList("D1PLREGISTER", "DMPLREGISTER", "PLROAMINFO", "PRICERLABEL", "ECLINK", "PRICERLABEL_UNLINKED", "ESL_ACCESS_CODE", "FLASH_LED_KEEP_ALIVE", "PRICERLABEL_PERSISTENT_PROPERTIES");

        itemDataTables = Arrays.asList("GLOBALPARAMETER", "ITEM", "ITEM_DELAYED", "ITEM_SIC", "PRELOADKEYCODES");

        jobTables = Arrays.asList("SCHEDULEDJOB", "SCHEDULEDJOB_PARAMETERS");

        infraTables = Arrays.asList("BASESTATION", "BASESTATIONTYPE", "TRANSCEIVER", "TRANSCEIVERTYPE", "LINK_DEPARTMENT", "TRANSCEIVER_LOCATION");

        // Each list is fixed-size, and the getters return the same shared instance on every call.
        historyTables = Arrays.asList("ESL_STATUS_HISTORY", "ESLHISTORY", "PRINTBATCHINFO", "PRINTOVERLAYREQUEST", "SCHEDULEDJOB_HISTORY", "BACKOFFICE_COMMAND_ENTRY_HISTORY", "BACKOFFICE_COMMAND_ESL_HISTORY", "BACKOFFICE_COMMAND_HISTORY", "ALERTS");

        licenseTables = Arrays.asList("LICENSE");
    }

    public static List<String> getEslConfigTables() {
        return eslConfigTables;
    }

    public static List<String> getEslLinkDataTables() {
        return eslLinkDataTables;
    }

    public static List<String> getItemDataTables() {
        return itemDataTables;
    }

    public static List<String> getJobTables() {
        return jobTables;
    }

    public static List<String> getInfraTables() {
        return infraTables;
    }

    public static List<String> getHistoryTables() {
        return historyTables;
    }

    public static List<String> getLicenseTables() {
        return licenseTables;
    }

    /**
     * Builds a new mutable list on each call; the user-management tables are added only when the
     * system is not a centralized solution.
     */
    public static List<String> getSystemConfigTables() {
        List<String> systemConfigTables = Lists.newArrayList("SYSTEMPARAMETER", "WEBPAGECONFIG", "MESSAGE_RESOURCES", "PDA_CONFIGURATION", "PDA_ITEM_CHANGE", "GLOBALPARAMETER", "RETRANSMISSON_DETAILS");
        if (!OperatingSystemUtil.isCentralizedSolution()) {
            systemConfigTables.addAll(Lists.newArrayList("UM_API_KEY", "UM_CONFIGURATION", "UM_EXTERNAL_GROUPS", "UM_EXTERNAL_USER_SETTINGS", "UM_GROUP", "UM_GROUP_ROLES", "UM_GROUP_USER", "UM_USER"));
        }
        return systemConfigTables;
    }

    /**
     * Returns true only if every table dumped; after the first failure the && skips run() for the
     * rest, so later tables are not dumped.
     */
    public static boolean dumpTableData(List<String> tables, String dirname) {
        List<Table> tableList = getTableList(tables);
        boolean result = true;

        for (Table t : tableList) {
            TableCreateUtil tableCreateUtil = new TableCreateUtil(t, dirname);
            result = result && tableCreateUtil.run();
        }
        return result;
    }

    /**
     * Every table is set to dump data only, with no create or drop, and the given order is kept.
     */
    private static List<Table> getTableList(List<String> tables) {
        List<Table> tableList = new ArrayList<>();
        tableList.clear();

        for (String tableName : tables) {
            Table table = new Table(tableName, false, true, false);

            // Matched ignoring case, so "systemparameter" also gets the ignore patterns.
            if ("SYSTEMPARAMETER".equalsIgnoreCase(tableName)) {
                addIgnoresForSystemParameters(table);
            }

            tableList.add(table);
        }
        return tableList;
    }

    /**
     * Each key is wrapped as ".*key.*", so any string containing the key text matches and is left
     * out of the dump.
     */
    private static void addIgnoresForSystemParameters(Table table) {
        table.ignoreMatching.add(".*" + SystemParameters.STORE_UUID.getKey() + ".*");
        table.ignoreMatching.add(".*" + SystemParameters.STORE_NAME.getKey() + ".*");
        table.ignoreMatching.add(".*" + SystemParameters.REGISTRATION_KEY.getKey() + ".*");
        table.ignoreMatching.add(".*" + SystemParameters.CLOUD_REGISTRATION.getKey() + ".*");
        table.ignoreMatching.add(".*" + SystemParameters.INSTALLED_CONFIGURATION_CHECKSUM.getKey() + ".*");
    }

}
