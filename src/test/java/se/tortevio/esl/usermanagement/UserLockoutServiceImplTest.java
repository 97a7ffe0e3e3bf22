/*
 * Drives UserLockoutServiceImpl, with 3 as its first argument, through failures and successes for
 * one user, and checks when that user alone counts as locked out.
 */
package se.tortevio.esl.usermanagement;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.springframework.security.authentication.LockedException;

public class UserLockoutServiceImplTest {

    /**
     * A success resets the count; the last allowed failure locks the user out, and then even a
     * correct login fails, while other users are not affected.
     */
    @Test
    public void failuresUpToTheLimitLockOutOnlyThatUser() {
        // With 3 as the first argument, the third failure in a row locks the user; the second
        // argument is not exercised here.
        UserLockoutServiceImpl service = new UserLockoutServiceImpl(3, 5);
        service.incrementFailureCount("a@pricer.local");
        service.incrementFailureCount("a@pricer.local");
        // Two failures and then a success bring the count back to zero, so the next two failures
        // reach only 2.
        service.registerSuccessfulLogin("a@pricer.local");
        service.incrementFailureCount("a@pricer.local");
        service.incrementFailureCount("a@pricer.local");
        assertFalse(service.isLockedOut("a@pricer.local"));
        try {
            // The third failure reaches the limit; the lock is set and LockedException is thrown
            // from this same call.
            service.incrementFailureCount("a@pricer.local");
            fail();
        } catch (LockedException e) {
            assertTrue(service.isLockedOut("a@pricer.local"));
        }
        try {
            // Once the user is locked, registering a success throws instead of resetting the
            // count.
            service.registerSuccessfulLogin("a@pricer.local");
            fail();
        } catch (LockedException e) {
            assertFalse(service.isLockedOut("b@pricer.local"));
        }
    }
}
