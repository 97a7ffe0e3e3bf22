/*
 * Gives subclasses a fixed-size executor whose threads carry the given name, priority and daemon
 * flag; subclasses hand it work through executeWorker.
 */
package se.tortevio.commons.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of a class that runs its work on a fixed pool of named threads.
 */
public abstract class PricerThreadPoolUsage {

    private final ExecutorService pool;

    /**
     * @param name     threads are named name-1, name-2, ...
     * @param threads  number of threads in the pool, at least one
     * @param priority priority of the pool's threads
     */
    protected PricerThreadPoolUsage(String name, int threads, int priority) {
        // Each instance has its own counter, so thread names start at 1 in every pool.
        AtomicInteger counter = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, name + "-" + counter.incrementAndGet());
            thread.setPriority(priority);
            // Daemon threads do not keep the JVM alive, so work still queued is dropped when the
            // JVM exits.
            thread.setDaemon(true);
            return thread;
        };
        // A thread count of zero or less becomes one thread.
        this.pool = Executors.newFixedThreadPool(Math.max(1, threads), factory);
    }

    /**
     * Runs the worker on a pool thread; waits in the pool's queue while all threads are busy.
     */
    protected void executeWorker(Runnable worker) {
        pool.execute(worker);
    }
}
