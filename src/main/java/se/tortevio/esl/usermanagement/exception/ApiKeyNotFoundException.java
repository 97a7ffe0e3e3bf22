/*
 * Unchecked exception for a requested API key that cannot be found, with or without a message.
 */
package se.tortevio.esl.usermanagement.exception;

public class ApiKeyNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ApiKeyNotFoundException(String message) {
        super(message);
    }

    public ApiKeyNotFoundException() {
    }

}
