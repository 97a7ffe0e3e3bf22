/*
 * Wraps an unbounded LinkedBlockingQueue, so producers never wait on add. A consumer either waits
 * with no limit or waits up to a timeout for the next element. The untimed wait keeps going
 * through interrupts, and the timed one gives up with null; both leave the interrupt flag set for
 * the caller.
 */
package se.tortevio.commons.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An unbounded first-in first-out queue between producer threads and one consumer, named for the
 * logs.
 */
public class PricerBlockingQueue<E> {
    private static final Logger log = LogManager.getLogger(PricerBlockingQueue.class);

    private final String name;
    private final LinkedBlockingQueue<E> queue = new LinkedBlockingQueue<>();

    public PricerBlockingQueue(String name) {
        this.name = name;
    }

    /**
     * Puts an element last in the queue. Null cannot be queued.
     */
    public void add(E element) {
        // Adding a null element throws NullPointerException here.
        queue.add(element);
        log.trace("L46630 : {} size after add: {}", name, queue.size());
    }

    /**
     * Takes the first element, waiting as long as it takes for one. An interrupt does not end the
     * wait; the thread's interrupt flag is set again before returning.
     */
    public E waitForElement() {
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return queue.take();
                } catch (InterruptedException e) {
                    // The flag is restored only in finally: setting it inside the loop would make
                    // take throw again at once, so the thread would spin instead of waiting.
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Takes the first element, waiting at most the given milliseconds.
     *
     * @return the element, or null when none came in time or the thread was interrupted
     */
    public E waitForElement(long timeoutMillis) {
        try {
            // A timeout of zero or less returns at once, with the first element or with null.
            return queue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public int size() {
        return queue.size();
    }

    public String getName() {
        return name;
    }
}
