/*
 * Spring Data repository for store-wide timeline stats with paging; its derived query returns the
 * single newest row, or null when the table is empty.
 */
package se.tortevio.esl.timeline.repositories;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.esl.timeline.entity.StoreTimelineStatsEntity;

@Repository
public interface StoreTimelineStatsRepository extends PagingAndSortingRepository<StoreTimelineStatsEntity, Long> {

    StoreTimelineStatsEntity findFirstByOrderByTimestampDesc();

}
