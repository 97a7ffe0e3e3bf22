/*
 * Carries only a message, and being a RuntimeException it needs no throws clause.
 */
package se.tortevio.basesupport.pojo.error;

/**
 * Unchecked: No device file info is held for the requested ESL type.
 */
public class DeviceFileDoesNotExistException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DeviceFileDoesNotExistException(String message) {
        super(message);
    }
}
