/*
 * Stores print batch records keyed by integer id and removes them either by id list or by age.
 */
package se.tortevio.jpa.repositories;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.PrintBatchInfo;

@Repository
public interface PrintBatchRepository extends CrudRepository<PrintBatchInfo, Integer> {
    /**
     * A derived delete that loads the batches whose batchID is in the list and removes each one
     * through the entity manager.
     */
    void deleteAllByBatchIDIn(List<Integer> batchIDS);

    /**
     * Despite its name, the query uses <=, so a batch dated exactly latestDate is also deleted. As
     * a bulk JPQL delete, it applies no entity cascades.
     */
    @Modifying
    @Query("DELETE FROM PrintBatchInfo b WHERE b.batchDate <= :latestDate")
    void deleteAllByBatchDateBefore(@Param("latestDate") Date latestDate);

}
