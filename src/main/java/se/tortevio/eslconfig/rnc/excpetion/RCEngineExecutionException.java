/*
 * Callers must catch or declare it; the second constructor keeps the underlying failure as the
 * cause for logs and stack traces.
 */
package se.tortevio.eslconfig.rnc.excpetion;

/**
 * Checked exception for a rule or conversion that fails while a label's field data is generated.
 */
public class RCEngineExecutionException extends Exception {

    private static final long serialVersionUID = 1L;

    public RCEngineExecutionException(String message) {
        super(message);
    }

    public RCEngineExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
