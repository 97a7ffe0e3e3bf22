package se.tortevio.pricerlabel.service;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Value;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

/**
 * Adds a snapshot and delete pair: read both lists, then delete exactly those entries.
 */
public interface PricerLabelFingerprintCalibrationServiceInternal extends PricerLabelFingerprintCalibrationService {

    /**
     * Get all fingerprint barcodes
     * @return holder with added and removed lists
     */
    FingerprintBarcodes getFingerprintBarcodes();

    /**
     * Cleans added and removed list from barcodes
     * @param fingerprintBarcodes barcodes to remove from the added and removed lists
     */
    void deleteFingerprintBarcodes(FingerprintBarcodes fingerprintBarcodes);

    /**
     * Holds added and removed barcodes
     */
    @Value
    class FingerprintBarcodes {
        List<ValidESLBarcode> added;
        List<ValidESLBarcode> removed;

        @ConstructorProperties({"added", "removed"})
        public FingerprintBarcodes(List<ValidESLBarcode> added, List<ValidESLBarcode> removed) {
            this.added = added;
            this.removed = removed;
        }
    }

}
