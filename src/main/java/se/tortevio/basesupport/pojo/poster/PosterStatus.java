/*
 * Lists poster states; PosterConfiguration stores them by name, so renaming one breaks stored
 * rows.
 */
package se.tortevio.basesupport.pojo.poster;

/**
 * The state of a poster: found but not yet in use, connected, or failed.
 */
public enum PosterStatus {
    DISCOVERED,
    CONNECTED,
    FAILED
}
