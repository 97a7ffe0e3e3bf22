/*
 * Queues BackgroundJob instances, optionally stamping a timestamp on each, and flushes them with
 * writeCacheToDisk.
 */
package se.tortevio.basesupport.concurrent;

public interface BackgroundJobDispatcher {
    void addBackgroundJob(final BackgroundJob backgroundJob, final Long timestampToOverride);
    void addBackgroundJob(BackgroundJob backgroundJob);
    void writeCacheToDisk();
}
