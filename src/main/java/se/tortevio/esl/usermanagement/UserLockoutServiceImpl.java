/*
 * Counts failed logins per user name in an in-memory Guava cache and locks a user out for a fixed
 * time once too many attempts have failed. Each public method reaches a per-user LoginStatus
 * through the cache. Failures and lockout checks create one on demand, while a successful login
 * only touches an existing one and then drops it. The recording methods signal a lockout by
 * throwing LockedException, whereas isLockedOut only reports. All state lives in this instance and
 * is lost when cache entries expire.
 */
package se.tortevio.esl.usermanagement;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.time.LocalDateTime;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.authentication.LockedException;
import org.springframework.stereotype.Service;

@Service("UserLockoutService")
public class UserLockoutServiceImpl implements UserLockoutService {

    private static final Logger log = LogManager.getLogger(UserLockoutServiceImpl.class);

    /**
     * These are the defaults used by the no-argument constructor. The other constructor sets both
     * before building the cache, because buildCache reads lockoutTimeMinutes.
     */
    private int lockoutMaxTries = 10;
    private long lockoutTimeMinutes = 5;
    private final LoadingCache<String, LoginStatus> loginStatusCache;

    public UserLockoutServiceImpl() {
        this.loginStatusCache = buildCache();
    }

    public UserLockoutServiceImpl(int lockoutMaxTries, long lockoutTimeMinutes) {
        this.lockoutMaxTries = lockoutMaxTries;
        this.lockoutTimeMinutes = lockoutTimeMinutes;
        this.loginStatusCache = buildCache();
    }

    private LoadingCache<String, LoginStatus> buildCache() {
        // An entry is dropped after lockoutTimeMinutes without access, which discards both the
        // failure count and any lockout for that user.
        return CacheBuilder.newBuilder()
            .expireAfterAccess(lockoutTimeMinutes, TimeUnit.MINUTES)
            .build(new CacheLoader<String, LoginStatus>() {
                @Override
                public LoginStatus load(final String key) {
                    return new LoginStatus(key);
                }
            });
    }

    /**
     * Registers a failed login attempt for the user, creating the object that holds the user's login fail state if
     * needed. Locks the user out when too many attempts have failed.
     *
     * @param user name of the user failing a login attempt.
     */
    @Override
    public void incrementFailureCount(final String user) throws LockedException {
        loginStatusCache.getUnchecked(user).registerFailedLogin();
    }

    @Override
    public void registerSuccessfulLogin(final String user) throws LockedException {
        final LoginStatus currentUserErrors = loginStatusCache.getIfPresent(user);
        if (currentUserErrors != null) {
            currentUserErrors.registerSuccessfulLogin();
            // This is reached only when no exception was thrown, so a locked-out user's entry and
            // lockout survive a correct password.
            loginStatusCache.invalidate(user);
        }
    }

    @Override
    public boolean isLockedOut(final String user) {
        // getUnchecked creates an empty entry for an unknown user, and that entry reports not
        // locked out.
        return loginStatusCache.getUnchecked(user).isLockedOut();
    }

    private class LoginStatus {
        private final String user;
        private final AtomicInteger tries;
        private Optional<LocalDateTime> lockoutUntil;

        public LoginStatus(final String user) {
            this.tries = new AtomicInteger(0);
            this.lockoutUntil = Optional.empty();
            this.user = user;
        }


        public void registerFailedLogin() throws LockedException {
            resetIfLockoutTimeExpired();

            // With the default of 10, the tenth failure sets the lockout and throws. Every further
            // failure during the lockout throws again and moves the end time to now plus
            // lockoutTimeMinutes.
            if (tries.incrementAndGet() >= lockoutMaxTries) {
                throwExceptionAndBumpLockoutTimer();
            }

        }

        public void registerSuccessfulLogin() {
            resetIfLockoutTimeExpired();

            if (isLockedOut()) {
                throwExceptionAndBumpLockoutTimer();
            }

            tries.set(0);
        }

        public boolean isLockedOut() {
            if (lockoutUntil.isPresent()) {
                if (LocalDateTime.now().isBefore(lockoutUntil.get())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Once the lockout end has passed, the next recorded event starts counting from zero, so
         * the first failure after a lockout counts as one.
         */
        private void resetIfLockoutTimeExpired() {

            if (lockoutUntil.isPresent()) {
                if (LocalDateTime.now().isAfter(lockoutUntil.get())) {
                    // Go for cleanup
                    lockoutUntil = Optional.empty();
                    tries.set(0);
                }
            }
        }

        private void throwExceptionAndBumpLockoutTimer() {
            lockoutUntil = Optional.of(LocalDateTime.now().plusMinutes(lockoutTimeMinutes));
            log.info("L52813 : Too many tries, user [{}] has been locked out", user);
            throw new LockedException("Too many tries, user has been locked out. Please wait 10 minutes before trying again");
        }

        @Override
        public String toString() {
            return "LoginStatus [user=" + user + ", tries=" + tries + ", lockoutUntil=" + lockoutUntil + "]";
        }

    }
}
