/*
 * Names back-office threads BackofficeExecutor-N from a static counter shared by every factory, so
 * both pools get distinct numbers, and sets priority 2, just above minimum.
 */
package se.tortevio.esl.backoffice;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public  class BackOfficeThreadFactory implements ThreadFactory {
    private static AtomicInteger counter = new AtomicInteger();

    @Override
    public Thread newThread(final Runnable runnable) {
        final Thread thread = new Thread(runnable, "BackofficeExecutor-" + counter.incrementAndGet());
        thread.setPriority(Thread.MIN_PRIORITY + 1);
        return thread;
    }
}
