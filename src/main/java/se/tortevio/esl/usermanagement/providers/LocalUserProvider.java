/*
 * Extends user lookup and authentication with creating and deleting local users and setting their
 * passwords.
 */
package se.tortevio.esl.usermanagement.providers;

import se.tortevio.esl.usermanagement.models.User;

public interface LocalUserProvider extends UserProvider {

    User createUser(User user, String password);

    void deleteUser(String username);

    void changePassword(User user, String password);

}
