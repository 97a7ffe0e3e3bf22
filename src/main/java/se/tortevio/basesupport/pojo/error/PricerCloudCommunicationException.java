/*
 * Unchecked exception that adds an immutable int status to the message and optional cause.
 */
package se.tortevio.basesupport.pojo.error;

/**
 * Unchecked exception for a failed exchange with the cloud server. The HTTP status is set only
 * when the server answered; otherwise it is 0.
 */
public class PricerCloudCommunicationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * 0 is the marker for no answer. The message-and-status constructor also accepts 0, which then
     * reads the same, and the constructor that takes a cause always leaves it 0.
     */
    private final int status;

    public PricerCloudCommunicationException(String message) {
        super(message);
        this.status = 0;
    }

    public PricerCloudCommunicationException(String message, int status) {
        super(message);
        this.status = status;
    }

    public PricerCloudCommunicationException(String message, Throwable cause) {
        super(message, cause);
        this.status = 0;
    }

    public int getStatus() {
        return status;
    }
}
