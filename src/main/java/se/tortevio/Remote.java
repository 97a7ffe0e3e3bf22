/*
 * Collects, inside one holder that is never instantiated, the data types the server serializes for
 * its clients. Most are Lombok @Data beans, so accessors, equals, hashCode and toString are
 * generated from the declared fields. The @AllArgsConstructor types take those fields in
 * declaration order. Server-side objects expose their client form through
 * Remotable.getRemoteObject. A scheduled job holds a polymorphic Frequency that Jackson writes and
 * reads through the frequencyType property, and the PDA configuration is a tree of one nested
 * settings class per area plus a set of per-property entries.
 */
package se.tortevio;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The serializable objects that the server hands to its clients: the web applications, the PDA
 * and the PRC archive.
 */
public final class Remote {

    /**
     * Private so the holder cannot be instantiated; only its nested static types are used.
     */
    private Remote() {
    }

    /**
     * An object that has a serializable form to hand to clients.
     */
    public interface Remotable<T> {
        T getRemoteObject();
    }

    /**
     * An item as a map of property name to value.
     */
    @Data
    public static class RemoteItem implements Serializable {
        /**
         * Fixed at 1 here and in every type below, so Java serialization accepts streams across
         * compatible edits of the fields; an incompatible change to the fields still breaks
         * deserialization whatever the number.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Key of the item id inside itemProperties. getItemId reads nothing else, so a map without
         * this exact key gives a null id.
         */
        private static final String ITEM_ID = "ITEMID";

        private Map<String, String> itemProperties;
        private String itemName;
        /**
         * Primitive int, so an item built without setting it reports 0.
         */
        private int linkedEsls;

        /**
         * Values are kept as given; the callers fill the map with strings.
         */
        @SuppressWarnings("unchecked")
        public void setItemProperties(Map<String, ?> itemProperties) {
            // The given map itself is stored, not a copy, so later changes made by the caller show
            // through getItemProperties and getItemId.
            this.itemProperties = (Map<String, String>) itemProperties;
        }

        /**
         * The item id is the ITEMID property.
         */
        public String getItemId() {
            // Null in two cases: no map has been set, or the map lacks the ITEMID key.
            return itemProperties == null ? null : itemProperties.get(ITEM_ID);
        }
    }

    /**
     * A search hit on a linked ESL: its barcode and state, the item properties and the values of
     * the extra selected columns.
     */
    @Data
    public static class RemoteSearchInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        private String eslBarcode;
        private String plState;
        private Map<String, String> itemProperties;
        /**
         * Created here so setValue works on a fresh object without any setter being called first.
         * A LinkedHashMap keeps the columns in the order they were first set: setting b and then a
         * iterates b, a. Replacing the map with null through the generated setter makes setValue
         * and getValue throw NullPointerException.
         */
        private Map<String, String> values = new LinkedHashMap<>();

        public void setValue(String name, String value) {
            // Setting a name again replaces its value but keeps the position it was first given.
            values.put(name, value);
        }

        public String getValue(String name) {
            // Null both for a name never set and for a name set to null.
            return values.get(name);
        }
    }

    /**
     * A job type that the scheduler can run, and the extra parameters it takes.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RemoteSchedulableJob implements Serializable {
        private static final long serialVersionUID = 1L;

        private String type;
        private boolean hasDuration;
        private List<ExtraParameter> extraParameters;

        /**
         * A parameter of a job: its key, whether it may be left out, and, where the choice is
         * limited, the values to choose from with the text shown for each.
         */
        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class ExtraParameter implements Serializable {
            private static final long serialVersionUID = 1L;

            private String key;
            private boolean optional;
            private boolean multiSelect;
            /**
             * Display text per value; the two-argument constructor leaves it null.
             */
            private Map<String, String> selectableValues;

            public ExtraParameter(String key, boolean optional) {
                // All three convenience constructors set multiSelect to false; only the
                // all-arguments constructor can make it true.
                this(key, optional, false, null);
            }

            public ExtraParameter(String key, boolean optional, Map<String, String> selectableValues) {
                // The map is kept as passed, not copied.
                this(key, optional, false, selectableValues);
            }

            /**
             * Each value is shown as itself.
             */
            public ExtraParameter(String key, boolean optional, List<String> selectableValues) {
                // The map has to be created inside the this(...) call, which must come first, and
                // is filled afterwards. A LinkedHashMap keeps the list order, and a repeated value
                // collapses into one entry: ["A","B","A"] gives {A=A, B=B}. A null list throws
                // NullPointerException at forEach.
                this(key, optional, false, new LinkedHashMap<>());
                selectableValues.forEach(v -> this.selectableValues.put(v, v));
            }
        }
    }

    /**
     * A scheduled job as clients see and edit it.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RemoteScheduledJob implements Serializable {
        private static final long serialVersionUID = 1L;

        private Integer id;
        private String name;
        private String type;
        private boolean enabled;
        private Date startDate;
        private Frequency frequency;
        private Integer durationInMinutes;
        private Map<String, String> extraParameters;
        private Date lastRun;
        private Date nextRun;
        private boolean executing;

        /**
         * A copy of this job with another id.
         */
        public RemoteScheduledJob withId(Integer id) {
            // Shallow copy: the extraParameters map, the Frequency and the Date objects are shared
            // with this job. The arguments follow field declaration order because
            // @AllArgsConstructor does, so adding or moving a field means adjusting this call.
            return new RemoteScheduledJob(id, name, type, enabled, startDate, frequency, durationInMinutes, extraParameters,
                    lastRun, nextRun, executing);
        }

        /**
         * How often a job runs. The subtype is named in the JSON of the PRC archive.
         */
        @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "frequencyType")
        @JsonSubTypes({
                // Each name is written into the JSON as the value of frequencyType and picks the
                // subtype on reading. Renaming one stops older JSON from being read, and a new
                // subclass must be listed here before it can be read.
                @JsonSubTypes.Type(value = FrequencyOnce.class, name = "ONCE"),
                @JsonSubTypes.Type(value = FrequencyInterval.class, name = "INTERVAL"),
                @JsonSubTypes.Type(value = FrequencyDaily.class, name = "DAILY"),
                @JsonSubTypes.Type(value = FrequencyWeekly.class, name = "WEEKLY"),
                @JsonSubTypes.Type(value = FrequencyMonthly.class, name = "MONTHLY")})
        public abstract static class Frequency implements Serializable {
            private static final long serialVersionUID = 1L;
        }

        public static class FrequencyOnce extends Frequency {
            private static final long serialVersionUID = 1L;
        }

        public static class FrequencyDaily extends Frequency {
            private static final long serialVersionUID = 1L;
        }

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class FrequencyInterval extends Frequency {
            private static final long serialVersionUID = 1L;

            /**
             * Primitive, so it is 0 when absent from the JSON or never set.
             */
            private int intervalInMinutes;
        }

        /**
         * Days of the week as cron numbers, 1 (Sunday) to 7.
         */
        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class FrequencyWeekly extends Frequency {
            private static final long serialVersionUID = 1L;

            private Integer[] daysInWeek;
        }

        /**
         * Days of the month as cron values.
         */
        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class FrequencyMonthly extends Frequency {
            private static final long serialVersionUID = 1L;

            /**
             * String elements, unlike the Integer days of FrequencyWeekly; the same content
             * equality and shared-array getter apply.
             */
            private String[] daysInMonth;
        }
    }

    /**
     * One run of a scheduled job. The name is null when the job has been removed.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RemoteScheduledJobRecord implements Serializable {
        private static final long serialVersionUID = 1L;

        private Integer scheduledJobId;
        private String name;
        private String jobType;
        private Date startDate;
        private Date endDate;
        private String status;
    }

    /**
     * The PDA application's configuration.
     */
    @Data
    public static class RemotePDAConfig implements Serializable {
        private static final long serialVersionUID = 1L;

        private ConfigSystem configSystem;
        private ConfigMenu configMenu;
        private ConfigHome configHome;
        private ConfigLink configLink;
        private ConfigPresentation configPresentation;
        private ConfigPrint configPrint;
        private ConfigSearch configSearch;
        private ConfigFingerprint configFingerprint;
        private ConfigUserPosition configUserPosition;
        private Set<ConfigItemProperty> configItemProperties;

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class ConfigSystem implements Serializable {
            private static final long serialVersionUID = 1L;

            private String language;
            private String theme;
            private boolean loginNeeded;
            private int timeoutDuration;
        }

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class ConfigMenu implements Serializable {
            private static final long serialVersionUID = 1L;

            public enum LogoMode {
                DEFAULT
            }

            private boolean showRefresh;
            private boolean showClose;
            private boolean showHome;
            private LogoMode logoMode;
            private int customLogoId;
        }

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class ConfigHome implements Serializable {
            private static final long serialVersionUID = 1L;

            private boolean showLink;
            private boolean showUnlink;
            private boolean showPrint;
            private boolean showPresentation;
            private boolean showItemInformation;
            private boolean showSearch;
            private boolean showQuickSearch;
            private boolean showStatus;
            private boolean showPoster;
            private boolean showPickList;
            private boolean showTaskToLight;
            private boolean showFingerprint;
            private boolean showIconsOnly;
        }

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class ConfigLink implements Serializable {
            private static final long serialVersionUID = 1L;

            public enum GeoLinkMode {
                NO_POSITION
            }

            private boolean playLinkSuccessSound;
            private boolean playLinkFailureSound;
            private boolean showLinkDepartmentSelection;
            private boolean showLocationSelection;
            private GeoLinkMode geoLinkMode;
        }

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class ConfigPresentation implements Serializable {
            private static final long serialVersionUID = 1L;

            public enum PropertyMode {
                ITEM
            }

            private PropertyMode propertyMode;
            private String property;
            /**
             * Values separated by '|'.
             */
            private String limitedValues;
        }

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class ConfigPrint implements Serializable {
            private static final long serialVersionUID = 1L;

            private boolean showPDAListsOnly;
            private boolean showPrinterGroups;
        }

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class ConfigSearch implements Serializable {
            private static final long serialVersionUID = 1L;

            private boolean showFlashProductLocator;
            private boolean showFlashDuration;
            private int defaultFlashDuration;
        }

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class ConfigFingerprint implements Serializable {
            private static final long serialVersionUID = 1L;

            public enum FingerprintMode {
                ADD
            }

            private int fingerprintIconRadius;
            private boolean enableFingerprintAdd;
            private boolean enableFingerprintUpdate;
            private boolean enableFingerprintRemove;
            private boolean enableFingerprintMeasure;
            private FingerprintMode defaultFingerprintMode;
        }

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class ConfigUserPosition implements Serializable {
            private static final long serialVersionUID = 1L;

            private boolean polestarEnabled;
            private String polestarApiKey;
            private String chosenTransformationName;
            private boolean demoModeEnabled;
        }

        /**
         * How the PDA shows one item property. Properties are ordered and told apart by name, so a
         * set holds one entry a property.
         */
        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class ConfigItemProperty implements Serializable, Comparable<ConfigItemProperty> {
            private static final long serialVersionUID = 1L;

            private String property;
            private boolean visible;
            private boolean editable;
            private boolean useLimitedValues;
            private String limitedValues;
            private int order;
            private boolean visibleInSearch;

            @Override
            public int compareTo(ConfigItemProperty other) {
                // Orders by property name alone with String.compareTo, which compares UTF-16 code
                // units: "Zone" sorts before "price" because 'Z' (90) is below 'p' (112). Entries
                // with the same name compare as 0 even when other fields, including order, differ,
                // and a null property on either side throws NullPointerException.
                return property.compareTo(other.property);
            }
        }
    }
}
