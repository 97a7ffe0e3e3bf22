/*
 * Read by the barcode shape to shift x by none, half or all of the leftover width.
 */
package se.tortevio.esl.image.shapes;

/**
 * Where a barcode sits across its box when whole modules leave part of the width free.
 */
public enum BarcodeAlignment {
    LEFT,
    CENTER,
    RIGHT
}
