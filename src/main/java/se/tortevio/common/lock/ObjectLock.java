package se.tortevio.common.lock;

/**
 * A reentrant lock per object: threads that lock equal objects wait for each other, other
 * objects are not held up.
 */
public interface ObjectLock<T> {

    /**
     * Waits until no other thread holds the object. The holding thread may lock it again, and
     * must unlock it as many times.
     */
    void lock(T object);

    /**
     * Releases one lock of the calling thread on the object.
     *
     * @throws IllegalMonitorStateException when the calling thread does not hold the object
     */
    void unlock(T object);
}
