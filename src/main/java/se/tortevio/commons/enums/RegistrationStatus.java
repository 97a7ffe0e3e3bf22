/*
 * There are two outcomes only: the registration succeeded or it did not.
 */
package se.tortevio.commons.enums;

/**
 * The outcome of registering the server with an access code server.
 */
public enum RegistrationStatus {
    OK,
    FAILED
}
