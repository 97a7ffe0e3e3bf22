/*
 * Declares how per-user login tokens are issued, checked and purged.
 */
package se.tortevio.esl.usermanagement;

public interface LoginTokenService {

    String getLoginToken(String username);

    boolean validateToken(String username, String token);

    void cleanupExpiredTokens();
}
