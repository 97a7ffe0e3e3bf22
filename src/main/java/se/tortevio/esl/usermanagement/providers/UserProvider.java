/*
 * Common contract for user sources: authentication, lookup by username, full listing and updates,
 * with an empty Optional meaning no match.
 */
package se.tortevio.esl.usermanagement.providers;

import java.util.List;
import java.util.Optional;

import se.tortevio.esl.usermanagement.models.User;

public interface UserProvider {

    Optional<User> authenticate(String username, String password);

    Optional<User> findByUsername(String username);

    List<User> findAllUsers();

    User updateUser(User user);
}
