/*
 * Reads print overlay requests, keyed by integer id, that belong to one print batch.
 */
package se.tortevio.jpa.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.PrintOverlayRequest;

@Repository
public interface PrintOverlayRequestRepository extends CrudRepository<PrintOverlayRequest, Integer> {
    /**
     * Follows the batchID association to its batchID field, so the caller passes the batch's
     * integer id rather than the entity itself.
     */
    @Query("select r from PrintOverlayRequest r where r.batchID.batchID = :batchId")
    List<PrintOverlayRequest> findAllByBatchID(@Param("batchId") Integer batchId);
}
