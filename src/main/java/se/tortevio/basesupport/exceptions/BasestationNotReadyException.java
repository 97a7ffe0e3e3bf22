package se.tortevio.basesupport.exceptions;

/**
 * Exception used for telling the base station it is not ready
 */
public class BasestationNotReadyException extends BSException {

    private static final long serialVersionUID = 1L;

    /**
     * Message-only. The no-argument constructor of BSException is not offered here.
     */
    public BasestationNotReadyException(String message) {
        super(message);
    }
}
