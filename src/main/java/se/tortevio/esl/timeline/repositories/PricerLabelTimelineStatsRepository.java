/*
 * Spring Data repository for per-label timeline stats rows. A boolean latest column splits the
 * rows into the current row for each label, which is loaded into the service cache, and older
 * history rows, which are read in pages, have their tag cleared on rollover and are purged per
 * barcode batch.
 */
package se.tortevio.esl.timeline.repositories;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.esl.timeline.entity.PricerLabelTimelineStatsEntity;

@Repository
public interface PricerLabelTimelineStatsRepository extends PagingAndSortingRepository<PricerLabelTimelineStatsEntity, Long> {

    /**
     * Loads the rows tagged latest; the label service reads these once in init to fill its
     * in-memory cache.
     */
    @Query("select e from PricerLabelTimelineStatsEntity e where e.latest = true")
    List<PricerLabelTimelineStatsEntity> findAllLatest();

    /**
     * Page of history rows only; rows still tagged latest are excluded by the query itself.
     */
    @Query("select e from PricerLabelTimelineStatsEntity e where e.latest = false")
    Page<PricerLabelTimelineStatsEntity> findAllOld(Pageable pageable);

    /**
     * A JPQL bulk update, so it needs a running transaction; when the id is null it matches no row
     * and changes nothing.
     */
    @Modifying
    @Query("update PricerLabelTimelineStatsEntity e SET e.latest = false WHERE e.id=:id")
    void removeLatestTag(@Param("id") Long id);

    /**
     * The ascending order per barcode matters, because the purge walks each label's history oldest
     * first and keeps the first row as its anchor.
     */
    @Query("select e from PricerLabelTimelineStatsEntity e where e.barcode in :barcodeBatch and e.latest = false " +
            "ORDER BY e.barcode, e.timestamp ASC")
    List<PricerLabelTimelineStatsEntity> findOrderedHistoryInBarcodeBatch(@Param("barcodeBatch") Set<String> barcodeBatch);

}
