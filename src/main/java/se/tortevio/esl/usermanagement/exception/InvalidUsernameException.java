/*
 * Unchecked exception carrying a message about a rejected username.
 */
package se.tortevio.esl.usermanagement.exception;

public class InvalidUsernameException extends RuntimeException{
    public InvalidUsernameException(String message)
    {
        super(message);
    }
}
