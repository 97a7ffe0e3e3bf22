/*
 * Checked exception that carries a message and, in its second form, the underlying cause, so
 * callers must catch or declare the failed lookup.
 */
package se.tortevio.esl.type;

/**
 * Checked exception for a barcode whose device type has no driver.
 */
public class UnknownDeviceTypeException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnknownDeviceTypeException(String message) {
        super(message);
    }

    public UnknownDeviceTypeException(String message, Throwable cause) {
        super(message, cause);
    }
}
