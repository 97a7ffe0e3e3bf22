/*
 * Carries only a message, and being a RuntimeException it needs no throws clause.
 */
package se.tortevio.basesupport.pojo.error;

/**
 * Unchecked: The ESL type is not in the ESL configuration.
 */
public class ESLTypeNotSupportedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ESLTypeNotSupportedException(String message) {
        super(message);
    }
}
