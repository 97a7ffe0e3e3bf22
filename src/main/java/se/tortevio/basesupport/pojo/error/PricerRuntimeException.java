/*
 * Unchecked exception with a message and an optional cause, so a checked failure can be rethrown
 * without a throws clause while the cause stays in the stack trace.
 */
package se.tortevio.basesupport.pojo.error;

/**
 * Unchecked exception for internal errors, such as a database or serialization failure, that the
 * caller is not expected to handle.
 */
public class PricerRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PricerRuntimeException(String message) {
        super(message);
    }

    public PricerRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
