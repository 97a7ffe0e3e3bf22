package se.tortevio.basesupport.concurrent;

/**
 * Interface for a background job. Store the SQL update string in the getSimpleSQL method.
 */
public interface BackgroundJob {
    /**
     * Executed as one update statement when the dispatcher flushes its queue.
     */
    String getSimpleSQL();

    /**
     * Setter to be able to override the timestamp of a job. Does nothing by default.
     */
    default void setTimestamp(long timestamp) {
    }

    /**
     * @return The time the job was created, 0 if not set
     */
    default long getTimestamp() {
        return 0;
    }
}
