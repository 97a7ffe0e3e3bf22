/*
 * Checked exception that pairs a message with a fixed violation type. Handlers can branch on
 * getViolationType instead of parsing the message.
 */
package se.tortevio.serverapi.exception;

import se.tortevio.serverapi.enums.ViolationType;

/**
 * Checked exception for a configuration that breaks an API rule; the violation type tells which
 * rule.
 */
public class ApiConstraintViolationException extends Exception {

    /**
     * Final and set once in the constructor; it is null if the caller passes null.
     */
    private final ViolationType violationType;

    public ApiConstraintViolationException(String message, ViolationType violationType) {
        super(message);
        this.violationType = violationType;
    }

    public ViolationType getViolationType() {
        return violationType;
    }
}
