/*
 * Checks that ObjectLockImpl counts repeated locks of one key by one thread, so another thread
 * waits until every lock is released. Once released, lockedObjects no longer holds the key.
 * Unlocking a key that was never locked throws IllegalMonitorStateException.
 */
package se.tortevio.common.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ObjectLockImplTest {

    @Test(timeout = 5000)
    public void anotherThreadWaitsUntilTheLastUnlock() throws InterruptedException {
        ObjectLockImpl<String> lock = new ObjectLockImpl<>();
        lock.lock("A");
        lock.lock("A");
        CountDownLatch acquired = new CountDownLatch(1);
        Thread other = new Thread(() -> {
            lock.lock("A");
            acquired.countDown();
            lock.unlock("A");
        });
        other.start();

        lock.unlock("A");
        // After one of two unlocks the key is still held, so the other thread cannot signal within
        // 200 ms.
        assertFalse(acquired.await(200, TimeUnit.MILLISECONDS));
        lock.unlock("A");
        assertTrue(acquired.await(2, TimeUnit.SECONDS));
        other.join();
        // After the other thread has locked and unlocked, no entry for A remains.
        assertEquals(0, lock.lockedObjects.size());
    }

    @Test(expected = IllegalMonitorStateException.class)
    public void unlockWithoutLockFails() {
        new ObjectLockImpl<String>().unlock("A");
    }
}
