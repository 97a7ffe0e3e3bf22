package se.tortevio.infrastructure.basestation.ir;

/**
 * Checked exception. The two-argument constructor keeps the cause, so its stack trace travels with
 * this exception.
 */
public class BadResponseException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * CONSTRUCTOR without exception cause
     *
     * @param message
     */
    public BadResponseException(String message) {
        super(message);
    }

    /**
     * CONSTRUCTOR with exception cause
     *
     * @param message
     * @param npe
     */
    public BadResponseException(String message, Exception npe) {
        super(message, npe);
    }
}
