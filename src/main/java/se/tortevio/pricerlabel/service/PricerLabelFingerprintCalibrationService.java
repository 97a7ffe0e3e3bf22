package se.tortevio.pricerlabel.service;

import java.util.List;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.common.models.irps_1_0.StoreFingerprint;

/**
 * Keeps two stored barcode lists for the store fingerprint, added and removed. Also gives a cached
 * view of the fingerprint held in the cloud.
 */
public interface PricerLabelFingerprintCalibrationService {

    /**
     * Get all entries from AddedFingerprintBarcodes
     * @return List of added
     */
    List<ValidESLBarcode> getAllAdded();

    /**
     * Get all entries from RemoveFingerprintBarcodes
     * @return List of removed
     */
    List<ValidESLBarcode> getAllRemoved();

    /**
     * Add a barcode to AddedFingerprintBarcodes
     * @param barcode Barcode of label to be added to the fingerprint
     */
    void add(ValidESLBarcode barcode);

    /**
     * remove a barcode from our AddedFingerprintBarcodes and add to RemovedFingerprintBarcodes
     * @param barcode Barcode of label to be removed from the fingerprint
     */
    void remove(ValidESLBarcode barcode);

    /**
     * Remove missing barcode from AddedFingerprintBarcodes
     * @param added list of barcodes
     */
    void removeAdded(List<ValidESLBarcode> added);

    /**
     * Returns the fingerprint from the cloud, cached for a while
     * @return The fingerprint according to the cloud
     */
    StoreFingerprint getCloudFingerprint();

    /**
     * Invalidate cached fingerprint.
     */
    void invalidateCloudFingerprint();
}
