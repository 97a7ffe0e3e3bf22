package se.tortevio.interfaces.common;

/**
 * Error codes for API errors.
 *
 */
public enum ApiErrorCodes {
    /**
     * An illegal argument was supplied.
     */
    ILLEGAL_ARGUMENT,
    /**
     * An unexpected error has occurred.
     */
    INTERNAL_SERVER_ERROR,
    /**
     * Username and/or password is incorrect or account is inactive.
     */
    AUTHENTICATION_FAILED,
    /**
     * Operation not licensed.
     */
    NOT_LICENSED
}
