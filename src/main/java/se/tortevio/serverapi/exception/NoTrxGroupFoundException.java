/*
 * Checked exception with only a message; callers must catch or declare it.
 */
package se.tortevio.serverapi.exception;

public class NoTrxGroupFoundException extends Exception {

    public NoTrxGroupFoundException(String message) {
        super(message);
    }
}
