/*
 * Reads geo store entities newest id first, optionally limited to those that have a routing value,
 * with paging supplied by the caller.
 */
package se.tortevio.jpa.repositories;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.GeoStoreEntity;

@Repository
public interface GeoStoreRepository extends CrudRepository<GeoStoreEntity, Long> {
    /**
     * The Pageable caps and offsets the rows. For example, PageRequest of page 0, size 5 gives the
     * five highest ids.
     */
    @Query("select g from GeoStoreEntity g order by g.id desc")
    List<GeoStoreEntity> findOrderedByCreated(Pageable pageable);

    /**
     * Same id-descending paging as above, with the added condition on routing.
     */
    @Query("select g from GeoStoreEntity g where g.routing != null order by g.id desc")
    List<GeoStoreEntity> findPublishedOrderedByCreated(Pageable pageable);
}
