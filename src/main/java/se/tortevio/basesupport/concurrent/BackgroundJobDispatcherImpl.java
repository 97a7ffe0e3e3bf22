package se.tortevio.basesupport.concurrent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.QueryExecutor;

/**
 * This class manages the background jobs, queuing their SQL updates and
 * writing them to the database in batches.
 */
@Service("BackgroundJobDispatcher")
public final class BackgroundJobDispatcherImpl implements BackgroundJobDispatcher {

    private static final Logger log = LogManager.getLogger(BackgroundJobDispatcherImpl.class);

    /**
     * Read and changed under lock, except for the approximate count in getPendingJobCount.
     */
    @SuppressWarnings("CanBeFinal")
    private volatile List<BackgroundJob> queue = new ArrayList<>();
    private final ReentrantLock lock = new ReentrantLock();
    // Queue size above which the queue is written at once
    private static final int QUEUE_SIZE = 100;

    /**
     * Utility method to easily use the BackgroundJobDispatcher
     */
    public static BackgroundJobDispatcher getSingleton() {
        // For code outside Spring injection. The bean is looked up through the application context
        // on each call.
        return PricerApplicationContextHolder.getBean(BackgroundJobDispatcher.class);
    }

    /**
     * Add a background job that need to be stored to the data base.
     */
    @Override
    public void addBackgroundJob(final BackgroundJob backgroundJob) {
        addBackgroundJob(backgroundJob, null);
    }

    @Override
    public void addBackgroundJob(final BackgroundJob backgroundJob, final Long timestampToOverride) {
        lock.lock();
        try {
            if (timestampToOverride != null && backgroundJob.getTimestamp() == 0) {
                backgroundJob.setTimestamp(timestampToOverride);
            }
            queue.add(backgroundJob);
            // Flushes inline on the 101st queued job. The lock is reentrant, so the caller's
            // thread runs the SQL while still holding it.
            if (queue.size() > QUEUE_SIZE) {
                writeCacheToDisk();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Called by scheduled task.
     * Executes the SQL of all queued jobs and empties the queue.
     */
    @Override
    @Scheduled(initialDelay = 120_000, fixedDelay = 15_000)
    public void writeCacheToDisk() {

        // Runs two minutes after start, then 15 seconds after each run ends. Jobs are moved out
        // under the lock and their SQL runs after it is released, so new jobs can queue meanwhile.
        List<BackgroundJob> current = new ArrayList<>();
        lock.lock();
        try {
            // Return here if nothing was found in cache
            if (queue.isEmpty()) {
                return;
            }
            current.addAll(queue);
            queue.clear();
        } finally {
            lock.unlock();
        }

        QueryExecutor exec = null;
        try {
            exec = new QueryExecutor(true);

            for (BackgroundJob job : current) {
                try {
                    exec.executeUpdate(job.getSimpleSQL());
                } catch (SQLException e) {
                    log.warn("W37018 : Error in Background Job Dispatcher: " + e.getMessage(), e);
                }
            }

        } catch (SQLException e) {
            log.warn("W37018 : Error in Background Job Dispatcher: " + e.getMessage(), e);
        } finally {
            if (exec != null) {
                exec.close();
            }
        }
    }

    public int getPendingJobCount() {
        return queue.size();
    }

}
