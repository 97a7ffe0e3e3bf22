/*
 * Unchecked, so a validator can throw it from code that has no throws clause.
 */
package se.tortevio.serverapi.exception;

/**
 * Rejects a new system parameter value; the message is the key of the text that tells why.
 */
public class SystemParameterValidationException extends RuntimeException {

    public SystemParameterValidationException(String message) {
        super(message);
    }
}
