/*
 * Lombok-backed data holders for configuration statistics: item fields, per-model display settings
 * and scheduled jobs, each held as a list, with no logic of their own.
 */
package se.tortevio.statistics.data;

import java.util.List;

import lombok.Data;
import se.tortevio.Remote.RemoteScheduledJob;

@Data
public class StatisticsDataConfiguration {

    List<ItemConfigurationStatistics> items;
    List<EslModelsStatistics> eslModels;
    List<RemoteScheduledJob> jobs;

    @Data
    public static class ItemConfigurationStatistics {
        private String fieldName;
        private boolean priceField;
    }

    @Data
    public static class EslModelsStatistics {
        private int id;
        private String productName;
        /**
         * Lombok drops the leading is for boolean fields, so the generated accessors are
         * isDefault() and setDefault().
         */
        private boolean isDefault;
        private int flashOnTime;
        private int flashOffTime;
        private int scrollTime;
        private String orientation;
        private int horizontalSplits;
        private int verticalSplits;
        private int splitLineWidth;
        private boolean disabled;
        private int numPriceViews;
        private int numOverlayViews;
        private int numInfoViews;
        private int numLinked;
    }

}
