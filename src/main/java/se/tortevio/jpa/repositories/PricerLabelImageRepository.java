/*
 * Label images keyed by a composite of raw barcode and register. Queries delete, retype or probe
 * images by barcode, register and image type.
 */
package se.tortevio.jpa.repositories;

import java.util.Set;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.basesupport.pojo.globalenum.DmImageType;
import se.tortevio.jpa.entity.PricerlabelImageEntity;
import se.tortevio.jpa.entity.PricerlabelImageEntityPK;

@Repository
public interface PricerLabelImageRepository extends CrudRepository<PricerlabelImageEntity, PricerlabelImageEntityPK> {

    /**
     * Removes every image of the barcode, across all registers and types.
     */
    @Modifying
    @Query("delete from PricerlabelImageEntity p where p.rawBarcode=:barcode")
    void removeAllImages(@Param("barcode")String barcode);

    /**
     * Retypes all images at one register of a barcode without loading them; already loaded
     * entities keep their old type.
     */
    @Modifying
    @Query("update PricerlabelImageEntity p SET p.imageType=:dst WHERE p.rawBarcode=:barcode and p.register=:register")
    void changeType(@Param("barcode") String rawBarcode, @Param("register") int source, @Param("dst") DmImageType dst);

    /**
     * A bulk delete affects zero or more rows, so it succeeds quietly when no image matches. This
     * overload deletes only the given type.
     */
    @Modifying
    @Query("delete from PricerlabelImageEntity p  WHERE p.rawBarcode=:barcode and p.register=:register and p.imageType=:dmImageType")
    void deleteIfExists(@Param("barcode") String rawBarcode, @Param("register") int source, @Param("dmImageType") DmImageType dmImageType);

    /**
     * Same as above, but for every image type at that register.
     */
    @Modifying
    @Query("delete from PricerlabelImageEntity p  WHERE p.rawBarcode=:barcode and p.register=:register")
    void deleteIfExists(@Param("barcode") String rawBarcode, @Param("register") int register);

    /**
     * Returns the subset of the batch that already has an image at the register; barcodes without
     * one are absent from the result.
     */
    @Query("select p.rawBarcode from PricerlabelImageEntity p where p.rawBarcode in :barcodeBatch and p.register=:register")
    Set<String> findAllBarcodesInBatchWithExistingImageAtRegister(@Param("barcodeBatch") Set<String> barcodeBatch,
                                                                  @Param("register") int register);
}
