/*
 * Unchecked exception signalling that a user to be created already exists.
 */
package se.tortevio.esl.usermanagement.exception;

public class UserAlreadyExistsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UserAlreadyExistsException(String message) {
        super(message);
    }
}
