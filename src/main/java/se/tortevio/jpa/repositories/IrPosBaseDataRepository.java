/*
 * Holds base data per raw barcode and job id. It is read and deleted per job, and old rows can be
 * purged by transmission time.
 */
package se.tortevio.jpa.repositories;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.IrPosBaseDataEntity;

@Repository
public interface IrPosBaseDataRepository extends PagingAndSortingRepository<IrPosBaseDataEntity, Long> {

    /**
     * The comparison is strict, so rows whose transmissionTime equals the boundary are kept. As a
     * bulk delete it needs a transaction.
     */
    @Modifying
    @Query("DELETE FROM IrPosBaseDataEntity irp WHERE irp.transmissionTime <  :stamp")
    void purgeOldData(@Param("stamp") Timestamp boundary);

    List<IrPosBaseDataEntity> findByRawBarcodeAndJobId(String rawBarcode, String jobId);

    /**
     * Returning a Set collapses barcodes that occur in several rows of the same job into one
     * entry.
     */
    @Query("select irp.rawBarcode from IrPosBaseDataEntity irp where irp.jobId = :jobId")
    Set<String> findBarcodesByJobId(@Param("jobId") String jobId);

    /**
     * Derived delete: Spring Data first loads the matching entities and then removes each one, so
     * it also needs a transaction.
     */
    void deleteByJobId(String jobId);
}
