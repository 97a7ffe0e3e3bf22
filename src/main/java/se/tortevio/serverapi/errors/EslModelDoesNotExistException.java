/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package se.tortevio.serverapi.errors;

public class EslModelDoesNotExistException extends RuntimeException {

    public EslModelDoesNotExistException(String message) {
        super(message);
    }
}
