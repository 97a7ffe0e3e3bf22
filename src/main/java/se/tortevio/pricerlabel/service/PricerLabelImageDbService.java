package se.tortevio.pricerlabel.service;

import java.util.Map;
import java.util.Optional;

import se.tortevio.basesupport.pojo.globalenum.DmImageType;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.entity.PricerlabelImageEntityPK;

/**
 * Stores label images keyed by raw barcode and register, each tagged with a DmImageType.
 */
public interface PricerLabelImageDbService {
    /**
     * Delete an image
     * @param entityId image id to delete
     */
    void deleteImage(PricerlabelImageEntityPK entityId);

    /**
     * delete all images
     * @param barcode esl barcode
     */
    void deleteAllImages(ValidESLBarcode barcode);

    /**
     * Mark image as latest
     * @param entityId pk for image to mark as latest
     */
    void markImageLatest(PricerlabelImageEntityPK entityId);

    /**
     * Get latest image
     * @param entityId image id
     * @return image bytes
     */
    Optional<byte[]> getLatestImage(PricerlabelImageEntityPK entityId);

    /**
     * Check if database has an image with the image type
     * @param entityId image id
     * @param imageType type of image
     * @return exists
     */
    boolean hasImageType(PricerlabelImageEntityPK entityId, DmImageType imageType);

    /**
     * Save all images
     * @param allImages map of images to save
     */
    void saveImages(Map<PricerlabelImageEntityPK, PricerLabelImageServiceImpl.ImageInfo> allImages);
}
