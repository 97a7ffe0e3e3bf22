package se.tortevio.esl.backoffice;

import java.util.Calendar;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

import se.tortevio.jpa.entity.backoffice.history.BackOfficeDailyStatistics;

/**
 * Read access to the persisted daily back office statistics snapshots.
 */
public interface BackOfficeStatisticsService {

    /**
     * Get all statistics since the given date.
     *
     * @param since get statistics since this date.
     */
    @Transactional(readOnly = true)
    List<BackOfficeDailyStatistics> getBackOfficeDailyStatisticsSince(Calendar since);

}
