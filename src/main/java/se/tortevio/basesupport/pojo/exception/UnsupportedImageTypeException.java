/*
 * Checked and message-only, so every method that throws it must declare it.
 */
package se.tortevio.basesupport.pojo.exception;

/**
 * A checked exception for image data whose format is not recognized.
 */
public class UnsupportedImageTypeException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnsupportedImageTypeException(String message) {
        super(message);
    }
}
