package se.tortevio.esl.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Future where result is a single object. Not cancellable. Not timeout-able either apart from throwing an exception.
 * <p>
 * All methods here are thread safe but keep in mind that the inner value needs the same guarantees.
 *
 * @param <V> type of the result
 */
public class EslFuture<V> implements Future<V> {

    /**
     * Written only inside synchronized methods, so readers holding the lock always see a
     * consistent pair with valueSet.
     */
    private V result;
    private boolean valueSet = false;

    /**
     * Always false, so callers cannot abort a waiting get().
     */
    @Override
    public boolean cancel(boolean b) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public synchronized boolean isDone() {
        return this.valueSet;
    }

    @Override
    public synchronized V get() throws InterruptedException, ExecutionException {
        // Loops so that a wakeup before done() goes back to waiting; interruption throws
        // InterruptedException out of get().
        while (!this.valueSet) {
            // this throws if exception waiting, which propagates up through the get().
            wait();
        }

        return this.result;
    }

    @Override
    public synchronized V get(long l, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
        // Waits only once: the first wakeup without a value throws. A timeout under one
        // millisecond becomes wait(0), which waits until notified.
        while (!this.valueSet) {
            wait(timeUnit.toMillis(l));
            if (!this.valueSet) {
                throw new TimeoutException("Value not provided during wait.");
            }
        }

        return this.result;
    }

    /**
     * Called from caller thread to inject the result. Must be called exactly ones!
     */
    public synchronized void done(V result) {
        valueSet = true;
        this.result = result;
        // Wakes every thread blocked in either get(), not just one.
        notifyAll();
    }
}
