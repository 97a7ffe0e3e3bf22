/*
 * Checked exception. The two-argument constructor keeps the underlying cause so it appears in the
 * stack trace.
 */
package se.tortevio.serverapi.exception;

public class TransmissionRequestAddException extends Exception {

    public TransmissionRequestAddException(String message) {
        super(message);
    }

    public TransmissionRequestAddException(String message, Throwable cause) {
        super(message, cause);
    }
}
