/*
 * Combines the configured user providers, the local provider and the token, challenge and API key
 * services behind one user-management facade. Most operations first resolve a username through
 * getUser, which qualifies the name with the default login domain and takes the first provider
 * that knows it. The resolved user's stored username is then passed to the token, challenge or key
 * service. Authentication accepts either a password, checked by each provider in turn, or a
 * prefixed login token, checked by LoginTokenService. Creation, deletion and password changes go
 * to the local provider only.
 */
package se.tortevio.esl.usermanagement;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.usermanagement.exception.ApiKeyNotFoundException;
import se.tortevio.esl.usermanagement.exception.InvalidUsernameException;
import se.tortevio.esl.usermanagement.exception.NotAuthorizedException;
import se.tortevio.esl.usermanagement.models.User;
import se.tortevio.esl.usermanagement.providers.LocalUserProvider;
import se.tortevio.esl.usermanagement.providers.UserProvider;

@Service("UserService")
public class UserServiceImpl implements UserService {

    private static final Logger log = LogManager.getLogger(UserServiceImpl.class);

    private final List<UserProvider> allUserProviders;
    private final LocalUserProvider localUserProvider;
    private final LoginTokenService loginTokenService;
    private final ApiChallengeService apiChallengeService;
    private final ApiKeyService apiKeyService;
    private final SystemParameterInternal systemParameter;

    /**
     * This constructor receives the UserProvider beans as a list, and the list order is the order
     * in which getUser, authenticateUser and updateUser consult them.
     */
    @Autowired(required = false)
    public UserServiceImpl(final List<UserProvider> allUserProviders,
                           final LocalUserProvider localUserProvider,
                           final LoginTokenService loginTokenService,
                           final ApiChallengeService apiChallengeService,
                           final ApiKeyService apiKeyService,
                           final SystemParameterInternal systemParameter) {
        this.allUserProviders = allUserProviders;
        this.localUserProvider = localUserProvider;
        this.loginTokenService = loginTokenService;
        this.apiChallengeService = apiChallengeService;
        this.apiKeyService = apiKeyService;
        this.systemParameter = systemParameter;
    }

    @Autowired(required = false)
    public UserServiceImpl(final LocalUserProvider localUserProvider,
                           final LoginTokenService loginTokenService,
                           final ApiChallengeService apiChallengeService,
                           final ApiKeyService apiKeyService,
                           final SystemParameterInternal systemParameter) {
        // With an empty provider list, getAllUsers returns nothing, and getUser and password
        // authentication never find a user. updateUser then returns its argument unchanged.
        this.allUserProviders = new ArrayList<>();
        this.localUserProvider = localUserProvider;
        this.loginTokenService = loginTokenService;
        this.apiChallengeService = apiChallengeService;
        this.apiKeyService = apiKeyService;
        this.systemParameter = systemParameter;
    }

    @Override
    public List<User> getAllUsers() {
        // Concatenates each provider's users in provider order, so a user known to several
        // providers appears once per provider.
        return allUserProviders.stream()
                .map(UserProvider::findAllUsers)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    @Override
    public List<User> getAllLocalUsers() {
        return localUserProvider.findAllUsers();
    }

    @Override
    public Optional<User> getUser(final String username) {
        final String fullUsername = addDomain(username);

        for (final UserProvider provider : allUserProviders) { // TODO: we take first from list for now should get correct
            final Optional<User> user = provider.findByUsername(fullUsername);
            if (user.isPresent()) {
                return user;
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<User> authenticateUser(final String username, final String password) {
        final String fullUsername = addDomain(username);

        // A password of the form loginToken:<token> is treated as a token and no provider sees it.
        // The 11-character prefix is cut off, so "loginToken:abc" checks token "abc".
        if (password.startsWith("loginToken:")) {
            if (loginTokenService.validateToken(fullUsername, password.substring(11))) {
                final Optional<User> user = getUser(fullUsername);
                // On a token login, the returned user's password hash is blanked before the user
                // is handed back.
                user.ifPresent(foundUser -> foundUser.setPasswordHash(""));
                return user;
            } else {
                return Optional.empty();
            }
        }

        for (final UserProvider provider : allUserProviders) { // TODO: we take first from list for now should get correct
            final Optional<User> user = provider.authenticate(fullUsername, password);
            if (user.isPresent()) {
                return user;
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean isAuthorized(final String username, final String password) {

        final Optional<User> authenticatedUser = authenticateUser(username, password);
        // Disabled users are refused even when their credentials are correct.
        return authenticatedUser.isPresent() && !authenticatedUser.get().isDisabled();
    }

    @Override
    public User createUser(final User user, final String password) {
        return localUserProvider.createUser(user, password);
    }

    @Override
    public User updateUser(User user) {

        for (final UserProvider provider : allUserProviders) {
            // Each provider receives the user returned by the previous one, so the result carries
            // every provider's update in list order.
            user = provider.updateUser(user);
        }
        return user;
    }

    @Override
    public void deleteUser(final String username) {
        final String fullUsername = addDomain(username);
        localUserProvider.deleteUser(fullUsername);
    }

    @Override
    public void changeUserPassword(final String username, final String newPassword, final String loggedinCredentials) throws NotAuthorizedException {
        // Both password changes resolve the user through all providers but write the new password
        // only through the local provider.
        final Optional<User> userToBeChanged = getUser(username);
        if (!userToBeChanged.isPresent()) {
            log.warn("L45431 : Could not change password, invalid user");
            throw new InvalidUsernameException("Could not change password, invalid user");
        }

        // The credentials are checked against the resolved username and may also be a loginToken:
        // value, since authenticateUser handles both forms.
        final Optional<User> authenticatedUser = authenticateUser(userToBeChanged.get().getUsername(), loggedinCredentials);

        if (!authenticatedUser.isPresent()) {
            log.warn("L45432 : Could not change password, not authorized");
            throw new NotAuthorizedException("Could not change password, not authorized");
        }

        // The authenticated user object, not the looked-up one, is passed to the local provider.
        localUserProvider.changePassword(authenticatedUser.get(), newPassword);
    }

    @Override
    public void changeUserPassword(final String username, final String newPassword) {
        final Optional<User> userToBeChanged = getUser(username);
        if (!userToBeChanged.isPresent()) {
            log.warn("L45448 : Could not change password, invalid user");
            throw new InvalidUsernameException("Could not change password, invalid user");
        }
        localUserProvider.changePassword(userToBeChanged.get(), newPassword);
    }

    @Override
    public void logout(final String username) {
        // Only logs the request; no token or other state is changed.
        log.info("I40331 : Logout request received for  " + username);
    }

    @Override
    public String createLoginToken(final String username) throws NotAuthorizedException {
        final Optional<User> user = getUser(username);

        if (!user.isPresent()) {
            log.warn("L45425 : Could not generate login token, user does not exist");
            throw new NotAuthorizedException("Invalid user");
        }

        // The token is stored under the provider's username. validateToken later compares that
        // stored name with the domain-qualified name given to authenticateUser.
        return loginTokenService.getLoginToken(user.get().getUsername());
    }

    @Override
    public void cleanupExpiredLoginTokens() {
        loginTokenService.cleanupExpiredTokens();
    }

    @Override
    public String getLoginChallenge(final String username, final LoginChallengeCallback callback) {
        final Optional<User> user = getUser(username);

        if (!user.isPresent()) {
            log.warn("L45427 : Failed to create API key. User does not exist.");
            // An unknown user yields null rather than an exception.
            return null;
        }

        return apiChallengeService.getLoginChallenge(user.get().getUsername(), callback);
    }

    @Override
    public boolean testUserToken(final String username, final String token) {
        final Optional<User> user = getUser(username);

        if (!user.isPresent()) {
            log.warn("L45428 : Failed to create API key. User does not exist.");
            return false;
        }

        return apiChallengeService.testUserToken(user.get(), token);
    }

    @Override
    public boolean testUserApiKey(final String username, final String apiKey) {
        try {
            // The default domain is appended when missing, as for key storage. A missing key set
            // counts as no match.
            return apiKeyService.getApiKeys(addDomain(username)).contains(apiKey);
        } catch (final ApiKeyNotFoundException e) {
            return false;
        }
    }

    @Override
    public String getUserChallenge(final String username, final String challenge) {
        final Optional<User> user = getUser(username);

        if (!user.isPresent()) {
            log.warn("L45429 : Failed to get user challenge. User does not exist.");
            return null;
        }

        // Unlike getLoginChallenge and testUserToken, this method also refuses disabled users.
        if (user.get().isDisabled()) {
            log.warn("L45462 : Failed to get user challenge. User is disabled.");
            return null;
        }

        return apiChallengeService.getUserChallenge(user.get(), challenge);
    }

    @Override
    public String createApiKey(final String username) {
        final Optional<User> user = getUser(username);

        if (!user.isPresent()) {
            log.warn("L45426 : Failed to create API key. User does not exist.");
            return null;
        }

        // Keys are issued only to users flagged as local.
        if (!user.get().isLocalUser()) {
            log.warn("L45695 : Failed to create API key. User is not local.");
            return null;
        }

        try {
            // getInstanceStrong throws NoSuchAlgorithmException when the platform defines no
            // strong algorithm, and the catch below turns that into a null key.
            final SecureRandom random = SecureRandom.getInstanceStrong();
            // 18 random bytes encode to exactly 24 URL-safe Base64 characters with no padding,
            // because 18 is a multiple of 3.
            final byte apiKeybytes[] = new byte[18];
            random.nextBytes(apiKeybytes);
            final String apiKey = Base64.getUrlEncoder().encodeToString(apiKeybytes);
            // The key is stored under the provider's username, which testUserApiKey and
            // revokeApiKey reach through addDomain.
            apiKeyService.setApiKey(user.get().getUsername(), apiKey);
            return apiKey;
        } catch (final NoSuchAlgorithmException e) {
            log.error("L52792 : Failed to create API key.", e);
            return null;
        }
    }

    @Override
    public void revokeApiKey(final String username) {
        final String fullUsername = addDomain(username);
        // Revocation skips the provider lookup, so it acts on the qualified name even for a user
        // that no provider knows.
        apiKeyService.revokeApiKey(fullUsername);
    }

    /**
     * Qualifies a bare name with the DEFAULT_LOGIN_DOMAIN parameter: with default domain "corp",
     * "user1" becomes "user1@corp". A name that already contains @ is left unchanged, whatever
     * follows the @. A null username throws NullPointerException.
     */
    private String addDomain(final String username) {
        if (username.contains("@")) {
            return username;
        } else {
            return username + "@" + systemParameter.getString(SystemParameters.DEFAULT_LOGIN_DOMAIN);
        }
    }
}
