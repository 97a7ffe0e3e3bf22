/*
 * Carries only a message, and being a RuntimeException it needs no throws clause.
 */
package se.tortevio.basesupport.pojo.error;

/**
 * Unchecked: The ESL driver or device file configuration could not be loaded.
 */
public class ConfigurationLoadException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConfigurationLoadException(String message) {
        super(message);
    }
}
