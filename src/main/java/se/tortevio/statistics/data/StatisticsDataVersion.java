/*
 * Plain holder for version strings and per-browser counts; Lombok @Data generates accessors,
 * equals, hashCode and toString.
 */
package se.tortevio.statistics.data;

import java.util.List;

import lombok.Data;

@Data
public class StatisticsDataVersion {
    private String os;
    private String java;
    private String database;
    private String eslConfig;
    private String eslR3server;
    private String eslType;
    private String eslServerApi;
    private List<BrowserStatistics> browsers;

    @Data
    public static class BrowserStatistics {
        private String browser;
        /**
         * A primitive int, so an unset count reads as zero rather than null.
         */
        private int count;
    }
}
