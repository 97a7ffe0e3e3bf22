package se.tortevio.pricerlabel;

/**
 * Provides methods for getting information about how busy the server is.
 */
public interface ServerActivityService {

    /**
     * Gets a value indicating whether the server is currently active
     * @return a value indicating whether the server is currently active
     */
    boolean isServerActive();
}
