/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package se.tortevio.serverapi.errors;

public class EslTypeDoesNotExistException extends RuntimeException {

    public EslTypeDoesNotExistException(String message) {
        super(message);
    }
}
