/*
 * Implements per-object reentrant locking with a single monitor, this instance, which guards a map
 * from each held object to its owner and count. lock waits on the monitor while another thread
 * owns an equal object. unlock wakes all waiters when a count reaches zero. Objects are matched by
 * equals and hashCode, as map keys.
 */
package se.tortevio.common.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one entry per locked object, holding the owning thread and how many times it has locked
 * the object. The entry is removed when the last lock is released.
 */
public class ObjectLockImpl<T> implements ObjectLock<T> {

    /**
     * The objects that are locked now, with their holders. Changed only while synchronized on this.
     */
    protected final Map<T, LockEntry> lockedObjects = new ConcurrentHashMap<>();

    @Override
    public synchronized void lock(T object) {
        Thread current = Thread.currentThread();
        boolean interrupted = false;
        LockEntry entry = lockedObjects.get(object);
        // This loops because notifyAll also wakes threads that are waiting for other objects.
        while (entry != null && entry.getThread() != current) {
            try {
                wait();
            } catch (InterruptedException e) {
                // An interrupt does not end the wait; the flag is set again once the lock is held.
                interrupted = true;
            }
            entry = lockedObjects.get(object);
        }
        if (entry == null) {
            lockedObjects.put(object, new LockEntry(current));
        } else {
            // Reentry: a second lock by the owner makes the count 2, and two unlocks are then
            // needed.
            entry.lockCount++;
        }
        if (interrupted) {
            current.interrupt();
        }
    }

    @Override
    public synchronized void unlock(T object) {
        LockEntry entry = lockedObjects.get(object);
        if (entry == null || entry.getThread() != Thread.currentThread()) {
            throw new IllegalMonitorStateException("Object is not locked by this thread: " + object);
        }
        entry.lockCount--;
        if (entry.lockCount == 0) {
            lockedObjects.remove(object);
            notifyAll();
        }
    }

    /**
     * The holder of a locked object.
     */
    public static class LockEntry {
        private final Thread thread;
        private volatile long lockCount = 1;

        LockEntry(Thread thread) {
            this.thread = thread;
        }

        public Thread getThread() {
            return thread;
        }

        public long getLockCount() {
            return lockCount;
        }
    }
}
