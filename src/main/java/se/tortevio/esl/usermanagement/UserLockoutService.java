/*
 * Tracks failed logins per user name and reports temporary lockouts.
 */
package se.tortevio.esl.usermanagement;

public interface UserLockoutService {

    void incrementFailureCount(String username);

    void registerSuccessfulLogin(String username);

    boolean isLockedOut(String username);

}
