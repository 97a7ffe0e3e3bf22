/*
 * Defines the account operations: listing and looking up users across providers, password and
 * login-token authentication, creating, updating and deleting accounts, password changes, the
 * login-token lifecycle, API challenges and API keys.
 */
package se.tortevio.esl.usermanagement;

import java.util.List;
import java.util.Optional;

import se.tortevio.esl.usermanagement.exception.NotAuthorizedException;
import se.tortevio.esl.usermanagement.models.User;

public interface UserService {

    List<User> getAllUsers();

    List<User> getAllLocalUsers();

    Optional<User> getUser(String username);

    Optional<User> authenticateUser(String username, String password);

    boolean isAuthorized(String username, String password);

    User createUser(User user, String password);

    User updateUser(User user);

    void deleteUser(String username);

    /**
     * In UserServiceImpl the three-argument form authenticates loggedinCredentials before changing
     * the password, while the two-argument form changes it without any credential check.
     */
    void changeUserPassword(String username, String newPassword, String loggedinCredentials) throws NotAuthorizedException;

    void changeUserPassword(String username, String newPassword);

    void logout(String username);

    String createLoginToken(String username) throws NotAuthorizedException;

    void cleanupExpiredLoginTokens();

    String getLoginChallenge(String username, LoginChallengeCallback callback);

    boolean testUserToken(String username, String token);

    boolean testUserApiKey(String username, String apiKey);

    String getUserChallenge(String username, String challenge);
    
    String createApiKey(String username);

    void revokeApiKey(String username);
}
