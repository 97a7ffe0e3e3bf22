/*
 * CRUD repository for daily back-office statistics, with one query for records from a given date
 * onward.
 */
package se.tortevio.jpa.repositories;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.backoffice.history.BackOfficeDailyStatistics;

@Repository
public interface BackOfficeDailyStatisticsRepository extends CrudRepository<BackOfficeDailyStatistics, Long> {

    /**
     * Includes records starting exactly at the date, newest first.
     */
    @Query("select d from BackOfficeDailyStatistics d where d.from>=:from_date order by d.from DESC")
    List<BackOfficeDailyStatistics> getBackOfficeDailyStatisticsSince(@Param("from_date") Date from);
}
