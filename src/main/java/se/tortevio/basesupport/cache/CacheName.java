package se.tortevio.basesupport.cache;

/**
 * List of caches used by the server.
 */
public enum CacheName {
    /** System parameters cached in the server */
    SYSTEM_PARAMETERS,
    ITEMS,
    /**
     * File contents cache, created by ServerFileSource with a one-hour expiry.
     */
    FILE_SOURCE;
}
