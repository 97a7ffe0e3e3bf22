/*
 * Checked and message-only, so every method that throws it must declare it.
 */
package se.tortevio.basesupport.pojo.exception;

/**
 * A checked exception for a barcode that is missing or fails validation.
 */
public class InvalidBarcodeException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidBarcodeException(String message) {
        super(message);
    }
}
