/*
 * Adds snapshot, startup, increment and job-statistics operations to the public statistics
 * contract.
 */
package se.tortevio.esl.backoffice;

public interface BackOfficeStatisticsServiceInternal extends BackOfficeStatisticsService{

    void createDailySnapshot();

    void initialize();

    void incrementUpdateValues(int nbrItemUpdates, int labelUpdates, int priceUpdates);

    void updateJobStatistics();
}
