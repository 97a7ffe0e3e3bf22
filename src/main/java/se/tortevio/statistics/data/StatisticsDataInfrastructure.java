/*
 * Lombok-backed data holders for infrastructure statistics: lists of transceiver, basestation and
 * EslStatistics records, with accessors, equals, hashCode and toString generated by @Data.
 */
package se.tortevio.statistics.data;

import java.util.List;

import lombok.Data;

@Data
public class StatisticsDataInfrastructure {

    /**
     * Lombok adds no initial values, so each list stays null until a setter is called.
     */
    private List<TransceiverStatistics> transceivers;
    private List<BasestationStatistics> basestations;
    private List<EslStatistics> esls;

    @Data
    public static class TransceiverStatistics {
        private String hardwareId;
        private String softwareId;
        private String state;
        private String type;
        private String family;
        private long failTime;
    }

    @Data
    public static class BasestationStatistics {
        private String name;
        private String address;
        private String hardwareId;
        private String state;
        private String type;
        private String typeDescription;
    }

    /**
     * Each entry holds tallies for one type and product name rather than one device, with separate
     * counters for link state and battery state.
     */
    @Data
    public static class EslStatistics {
        private int type;
        private String productName;
        private int numLinked;
        private int numStateOk;
        private int numStateFailed;
        private int numStateRomaing;
        private int numStateWaitingForUpdate;
        private int numBatteryStateOk;
        private int numBatteryStateLow;
        private int numBatteryStateUnknown;
    }

}
