/*
 * Checked exception with only a message; callers must catch or declare it.
 */
package se.tortevio.serverapi.exception;

public class RuleConversionSetupViolation extends Exception {

    public RuleConversionSetupViolation(String message) {
        super(message);
    }
}
