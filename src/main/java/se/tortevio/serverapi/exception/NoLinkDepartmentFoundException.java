/*
 * Checked exception with only a message; callers must catch or declare it.
 */
package se.tortevio.serverapi.exception;

public class NoLinkDepartmentFoundException extends Exception {

    public NoLinkDepartmentFoundException(String message) {
        super(message);
    }
}
