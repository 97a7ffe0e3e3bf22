/*
 * Spring Data repository for per-label timeline events, with paging and sorting, plus one query
 * that loads all events for a set of barcodes in a single IN query.
 */
package se.tortevio.esl.timeline.repositories;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.esl.timeline.entity.PricerLabelTimelineEventEntity;

@Repository
public interface PricerLabelTimelineEventRepository extends PagingAndSortingRepository<PricerLabelTimelineEventEntity, Long> {

    /**
     * Returns every event whose barcode is in the given set, in no stated order; the label service
     * skips the call when the set is empty.
     */
    @Query("select e from PricerLabelTimelineEventEntity e where e.barcode in :barcodeBatch")
    List<PricerLabelTimelineEventEntity> findAllInBarcodeBatch(@Param("barcodeBatch") Set<String> barcodeBatch);

}
