/*
 * Checked exception with a message and an optional cause, so code that can fail during startup
 * must declare or handle it.
 */
package se.tortevio.basesupport.misc;

/**
 * Checked exception for a part of the server that could not be started. The server stops when
 * one reaches its start.
 */
public class InitializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InitializationException(String message) {
        super(message);
    }

    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }

}
