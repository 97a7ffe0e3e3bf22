/*
 * Notified with a login challenge's string when that challenge expires.
 */
package se.tortevio.esl.usermanagement;

public interface LoginChallengeCallback {

    void expired(String challenge);
}
