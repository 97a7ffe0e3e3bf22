/*
 * Checked base exception with an optional message, extended by more specific errors.
 */
package se.tortevio.basesupport.exceptions;

public class BSException extends Exception {

    private static final long serialVersionUID = 1L;

    public BSException() {
    }

    public BSException(String message) {
        super(message);
    }

}
