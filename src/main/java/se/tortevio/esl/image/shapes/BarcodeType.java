/*
 * Maps each barcode choice to the ZXing format it is encoded with. Code 128 is the only symbology
 * offered.
 */
package se.tortevio.esl.image.shapes;

import com.google.zxing.BarcodeFormat;

/**
 * The symbologies a barcode presentation draws.
 */
public enum BarcodeType {
    Code128(BarcodeFormat.CODE_128);

    private final BarcodeFormat format;

    BarcodeType(BarcodeFormat format) {
        this.format = format;
    }

    public BarcodeFormat getFormat() {
        return format;
    }
}
