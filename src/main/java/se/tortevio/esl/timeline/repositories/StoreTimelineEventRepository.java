/*
 * Spring Data repository for store-wide timeline events whose derived query returns all events
 * sorted oldest first, with no paging.
 */
package se.tortevio.esl.timeline.repositories;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.esl.timeline.entity.StoreTimelineEventEntity;

@Repository
public interface StoreTimelineEventRepository extends CrudRepository<StoreTimelineEventEntity, Long> {

    List<StoreTimelineEventEntity> findAllByOrderByTimestampAsc();

}
