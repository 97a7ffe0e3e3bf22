/*
 * Describes what goes into a PRC file: a type, a list of chosen parts, and extra tables and files.
 * The two factories give the built-in setups, and each is method searches choices for one part.
 * getCopy changes only the type. The nested enums are read back from their stored names through
 * resolveName, which returns null instead of throwing.
 */
package se.tortevio.basesupport.pojo.prc;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a PRC file is made of: a backup of the whole system, or a configuration built from the
 * chosen parts, plus extra database tables and files.
 */
@Data
@NoArgsConstructor
public class PricerPrcConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both constructors leave version at V1. The six-argument constructor does not take a version,
     * so getCopy sets it afterwards.
     */
    private PrcVersion version = PrcVersion.V1;
    private PrcType type;
    private String name;
    private String description;
    private boolean dummy;
    /**
     * The no-argument constructor keeps these empty lists, so the is methods work before any
     * setter is called. The Lombok setters store a given list as it is, without the copy the
     * constructor makes, and setting null here makes the is methods throw.
     */
    private List<ConfigChoice> choices = new ArrayList<>();
    private List<String> extraDbTables = new ArrayList<>();
    private List<File> extraFiles = new ArrayList<>();

    public PricerPrcConfiguration(String name, String description, PrcType type, List<ConfigChoice> choices,
            List<String> extraDbTables, List<File> extraFiles) {
        this.name = name;
        this.description = description;
        this.type = type;
        // Each list is copied into a new ArrayList. This makes the fixed-size lists passed by the
        // factories changeable, and later edits to the caller's list do not reach this object;
        // null gives an empty list.
        this.choices = choices == null ? new ArrayList<>() : new ArrayList<>(choices);
        this.extraDbTables = extraDbTables == null ? new ArrayList<>() : new ArrayList<>(extraDbTables);
        this.extraFiles = extraFiles == null ? new ArrayList<>() : new ArrayList<>(extraFiles);
    }

    /** The built-in backup of the whole system, logs included. */
    public static PricerPrcConfiguration getFullBackupConfiguration(String name, String description) {
        // Only LOGS is chosen, so on this configuration every is method except isLogs returns
        // false.
        return new PricerPrcConfiguration(name, description, PrcType.BACKUP, Collections.singletonList(ConfigChoice.LOGS),
                null, null);
    }

    /** The built-in configuration of a store, without its items, links, history or logs. */
    public static PricerPrcConfiguration getCustomerConfiguration(String name, String description) {
        // CHAIN_LICENSE is not chosen either, so isChainLicense is false here.
        return new PricerPrcConfiguration(name, description, PrcType.CONFIGURATION,
                Arrays.asList(ConfigChoice.SYSTEM_CONFIG, ConfigChoice.ESL_CONFIG, ConfigChoice.JOBS, ConfigChoice.POSTER_DESIGN,
                        ConfigChoice.INFRASTRUCTURE),
                null, null);
    }

    /** A copy of this configuration with another type. */
    public PricerPrcConfiguration getCopy(PrcType type) {
        // Goes through the constructor, so the copy gets its own lists, though the File objects in
        // extraFiles are shared. version and dummy are not constructor arguments, so they are set
        // afterwards.
        PricerPrcConfiguration copy = new PricerPrcConfiguration(name, description, type, choices, extraDbTables, extraFiles);
        copy.setVersion(version);
        copy.setDummy(dummy);
        return copy;
    }

    public boolean isSystemConfig() {
        return choices.contains(ConfigChoice.SYSTEM_CONFIG);
    }

    public boolean isEslConfig() {
        return choices.contains(ConfigChoice.ESL_CONFIG);
    }

    public boolean isChainLicense() {
        return choices.contains(ConfigChoice.CHAIN_LICENSE);
    }

    public boolean isJobs() {
        return choices.contains(ConfigChoice.JOBS);
    }

    public boolean isPosterDesign() {
        return choices.contains(ConfigChoice.POSTER_DESIGN);
    }

    public boolean isItemData() {
        return choices.contains(ConfigChoice.ITEM_DATA);
    }

    public boolean isEslLinkData() {
        return choices.contains(ConfigChoice.ESL_LINK_DATA);
    }

    public boolean isInfrastructure() {
        return choices.contains(ConfigChoice.INFRASTRUCTURE);
    }

    public boolean isHistory() {
        return choices.contains(ConfigChoice.HISTORY);
    }

    public boolean isLogs() {
        return choices.contains(ConfigChoice.LOGS);
    }

    /**
     * Compares with name() exactly, so case matters: resolve("BACKUP") gives BACKUP, but
     * resolve("backup") gives null. resolve(null) also gives null, because equals(null) is false.
     * Enum.valueOf would throw in both cases.
     */
    private static <E extends Enum<E>> E resolveName(Class<E> type, String name) {
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equals(name)) {
                return constant;
            }
        }
        return null;
    }

    /** A backup holds the whole system; a configuration holds the chosen parts. */
    public enum PrcType {
        BACKUP,
        CONFIGURATION;

        /** The type of the stored name, or null for a name no type has. */
        public static PrcType resolve(String name) {
            return resolveName(PrcType.class, name);
        }
    }

    /** The version of the stored configuration format. */
    public enum PrcVersion {
        V1;

        /** The version of the stored name, or null for a name no version has. */
        public static PrcVersion resolve(String name) {
            return resolveName(PrcVersion.class, name);
        }
    }

    /** The parts a configuration can hold. */
    public enum ConfigChoice {
        SYSTEM_CONFIG,
        ESL_CONFIG,
        CHAIN_LICENSE,
        JOBS,
        POSTER_DESIGN,
        ITEM_DATA,
        ESL_LINK_DATA,
        INFRASTRUCTURE,
        HISTORY,
        LOGS;

        /** The choice of the stored name, or null for a name no choice has. */
        public static ConfigChoice resolve(String name) {
            return resolveName(ConfigChoice.class, name);
        }
    }

    /** The built-in configurations, with the name and description they are listed under. */
    public enum PrcConfigName {
        FULL_SYSTEM_BACKUP("FullSystemBackup", "A backup of the whole system"),
        CUSTOMER_CONFIGURATION("CustomerConfiguration", "The configuration of the store");

        /**
         * getHeaderName gives the listed name, not name(): FULL_SYSTEM_BACKUP is listed as
         * FullSystemBackup.
         */
        private final String headerName;
        private final String description;

        PrcConfigName(String headerName, String description) {
            this.headerName = headerName;
            this.description = description;
        }

        public String getHeaderName() {
            return headerName;
        }

        public String getDescription() {
            return description;
        }
    }
}
