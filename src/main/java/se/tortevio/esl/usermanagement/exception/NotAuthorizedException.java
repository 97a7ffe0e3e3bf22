/*
 * Checked exception for a refused action, so callers must catch or declare it.
 */
package se.tortevio.esl.usermanagement.exception;

public class NotAuthorizedException extends Exception {
    private static final long serialVersionUID = 1L;

    public NotAuthorizedException(String message) {
        super(message);
    }
}
