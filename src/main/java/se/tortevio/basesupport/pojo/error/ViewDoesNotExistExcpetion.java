/*
 * Carries only a message, and being a RuntimeException it needs no throws clause.
 */
package se.tortevio.basesupport.pojo.error;

/**
 * Unchecked: The requested view is not in the ESL configuration.
 */
public class ViewDoesNotExistExcpetion extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ViewDoesNotExistExcpetion(String message) {
        super(message);
    }
}
