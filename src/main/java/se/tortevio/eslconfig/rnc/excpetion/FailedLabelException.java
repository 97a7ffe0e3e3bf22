/*
 * Signals that one label failed, carrying only a message and no underlying cause.
 */
package se.tortevio.eslconfig.rnc.excpetion;

/**
 * Unchecked, so a label that cannot be processed fails its request without every caller declaring
 * it.
 */
public class FailedLabelException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FailedLabelException(String message) {
        super(message);
    }
}
