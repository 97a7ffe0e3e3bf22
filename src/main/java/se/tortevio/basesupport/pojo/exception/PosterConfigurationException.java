/*
 * Checked exception with neither message nor cause, so getMessage returns null and the logs hold
 * the detail.
 */
package se.tortevio.basesupport.pojo.exception;

/**
 * A checked exception for a poster command or configuration that could not be carried out. The
 * details are logged where it is thrown.
 */
public class PosterConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public PosterConfigurationException() {
        super();
    }
}
