/*
 * Handles users of the local domain: login, lookup, creation, update, deletion and password
 * change, all through UserRepository inside transactions. Usernames are stored as name@DOMAIN,
 * while password hashes are computed over the part before '@'. authenticate tries each injected
 * PasswordHashVerifier that accepts the stored format, rehashes an older-format hash with the
 * single PasswordHashEncoder on success, and reports the outcome to UserLockoutService. Group
 * links are resolved by reloading GroupEntity objects by id.
 */
package se.tortevio.esl.usermanagement.providers.local;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.esl.usermanagement.UserLockoutService;
import se.tortevio.esl.usermanagement.exception.InvalidUsernameException;
import se.tortevio.esl.usermanagement.exception.UserAlreadyExistsException;
import se.tortevio.esl.usermanagement.models.User;
import se.tortevio.esl.usermanagement.providers.LocalUserProvider;
import se.tortevio.jpa.entity.usermanagement.GroupEntity;
import se.tortevio.jpa.entity.usermanagement.UserEntity;
import se.tortevio.jpa.repositories.usermanagement.GroupRepository;
import se.tortevio.jpa.repositories.usermanagement.UserRepository;

@Component
public class LocalUserProviderImpl implements LocalUserProvider {

    /**
     * A username belongs to this provider when the text after its '@' equals this, ignoring case.
     */
    public static final String DOMAIN = "pricer.local";

    @Autowired
    private UserRepository userRepository;
    @Autowired
    private GroupRepository groupRepository;
    @Autowired
    private List<PasswordHashVerifier> passwordHashVerifiers;
    @Autowired
    private PasswordHashEncoder passwordHashEncoder;
    @Autowired
    private UserLockoutService userLockoutService;

    @Override
    @Transactional
    public Optional<User> authenticate(String username, String password) {
        // With no '@', indexOf gives -1 and the whole name is compared, so "bob" fails against
        // "pricer.local"; this early return skips incrementFailureCount.
        if (! DOMAIN.equalsIgnoreCase(username.substring(username.indexOf('@') + 1))) {
            return Optional.empty();
        }
        UserEntity userEntity = userRepository.findByUsername(username);
        if (userEntity != null) {
            boolean authSuccessful = false;
            // Verifiers run in list order; those whose isCompatible rejects the stored format are
            // skipped, and the first match ends the loop.
            for (PasswordHashVerifier passwordHashVerifier : passwordHashVerifiers) {
                if (! passwordHashVerifier.isCompatible(userEntity.getPasswordHash())) {
                    continue;
                }
                String simpleUsername = userEntity.getUsername().substring(0, userEntity.getUsername().indexOf("@"));
                if (passwordHashVerifier.verifyPasswordHash(simpleUsername, password, userEntity.getPasswordHash())) {
                    authSuccessful = true;
                    // A match against an older format is rehashed in the encoder's format; no save
                    // is called, so the new value is written only through the entity still
                    // attached when the transaction commits.
                    if (! passwordHashEncoder.isCompatible(userEntity.getPasswordHash())) {
                        userEntity.setPasswordHash(passwordHashEncoder.encodePassword(simpleUsername, password));
                    }
                    break;
                }
            }
            User user = userEntity.convertToModel(true);
            // Only on success is the hash copied into the returned model.
            if (authSuccessful) {
                user.setPasswordHash(userEntity.getPasswordHash());
                userLockoutService.registerSuccessfulLogin(username);
                return Optional.of(user);
            }
        }

        // Reached for both an unknown user and a wrong password, so both count as failures.
        userLockoutService.incrementFailureCount(username);

        return Optional.empty();
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<User> findByUsername(String username) {
        if (! DOMAIN.equalsIgnoreCase(username.substring(username.indexOf('@') + 1))) {
            return Optional.empty();
        }
        UserEntity userEntity = userRepository.findByUsername(username);
        if (userEntity == null) {
            return Optional.empty();
        }
        return Optional.of(userEntity.convertToModel(true));
    }

    @Override
    @Transactional(readOnly = true)
    public List<User> findAllUsers() {
        // Returns every stored user, with no domain filter.
        return StreamSupport.stream(userRepository.findAll().spliterator(), false)
                .map(u -> u.convertToModel(true))
                .collect(Collectors.toList());
    }

    @Override
    @Transactional
    public User createUser(User user, String password) {
        // Clearing the id makes save insert a new row.
        user.setId(null);
        String simpleUsername = user.getUsername();
        if (simpleUsername.contains("@")) {
            throw new InvalidUsernameException("Username must not contain a domain name.");
        }
        user.setUsername(simpleUsername + "@" + DOMAIN);
        if (userRepository.findByUsername(user.getUsername()) != null) {
            throw new UserAlreadyExistsException("User " + user.getUsername() + " already exists");
        }
        // The hash uses the bare name, matching what authenticate later passes to the verifiers.
        String passwordHash = passwordHashEncoder.encodePassword(simpleUsername, password);
        UserEntity userEntity = userRepository.save(convertToUserEntity(user, passwordHash));
        // Add user as well to the other side in case userEntity.getGroups() is evaluated.
        userEntity.getGroups().forEach(g -> g.getUsers().add(userEntity));
        return userEntity.convertToModel(true);
    }

    @Override
    @Transactional
    public void deleteUser(String username) {
        // Deletes by the full stored name, with no domain check.
        userRepository.deleteByUsername(username);
    }

    @Override
    @Transactional
    public User updateUser(User user) {
        // Users of other domains are returned unchanged and nothing is saved.
        if (! DOMAIN.equalsIgnoreCase(user.getUsername().substring(user.getUsername().indexOf('@') + 1))) {
            return user;
        }
        // The stored row supplies the password hash, so an update never changes the password, and
        // a changed username is rejected.
        UserEntity oldUser = userRepository.findOne(user.getId());
        if (! user.getUsername().equals(oldUser.getUsername())) {
            throw new InvalidUsernameException("Username cannot be changed.");
        }
        UserEntity userEntity = userRepository.save(convertToUserEntity(user, oldUser.getPasswordHash()));
        return userEntity.convertToModel(true);
    }

    @Override
    @Transactional
    public void changePassword(User user, String password) {
        UserEntity userEntity = userRepository.findOne(user.getId());
        // The name comes from the passed model, which must contain '@'; otherwise substring(0, -1)
        // throws.
        String simpleUsername = user.getUsername().substring(0, user.getUsername().indexOf('@'));
        // No save is called; the new hash is written through the attached entity when the
        // transaction commits.
        userEntity.setPasswordHash(passwordHashEncoder.encodePassword(simpleUsername, password));
    }

    private UserEntity convertToUserEntity(User user, String passwordHash) {
        // Groups without an id are dropped and the rest are reloaded, so the entity holds stored
        // GroupEntity objects.
        Set<GroupEntity> groups = user.getGroups().stream()
                .filter(g -> g.getId() != null)
                .map(g -> groupRepository.findOne(g.getId()))
                .collect(Collectors.toSet());
        return new UserEntity(user.getId(), user.getUsername(), passwordHash, user.getName(),
                user.getDepartment(), user.getEmail(), user.getPhone(), user.getLanguage(),
                user.getStartPage(), user.isDisabled(), groups);
    }
}
