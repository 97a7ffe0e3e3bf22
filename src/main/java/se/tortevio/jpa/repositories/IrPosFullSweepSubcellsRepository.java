/*
 * Keeps one subcells string per label barcode, read through a derived finder and written with a
 * MySQL upsert.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.IrPosFullSweepSubcellsEntity;

@Repository
public interface IrPosFullSweepSubcellsRepository extends CrudRepository<IrPosFullSweepSubcellsEntity, Long> {
    /**
     * Null when no entity matches; more than one match makes Spring Data throw.
     */
    IrPosFullSweepSubcellsEntity findByRawBarcode(String rawBarcode);

    /**
     * ON DUPLICATE KEY UPDATE turns a key clash into an overwrite of SUBCELLS. Calling it twice
     * for one barcode leaves the second value, with no prior read needed.
     */
    @Modifying
    @Query(value = "INSERT INTO ir_pos_full_sweep_subcells (PLBARCODE, SUBCELLS) " +
            "VALUES (:barcode, :subcells) ON DUPLICATE KEY UPDATE SUBCELLS=:subcells", nativeQuery = true)
    void saveSubcells(@Param("barcode") String barcode, @Param("subcells") String subcells);
}
