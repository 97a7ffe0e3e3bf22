/*
 * Issues login challenges and checks tokens computed from a challenge and the user's API key.
 */
package se.tortevio.esl.usermanagement;

import se.tortevio.esl.usermanagement.models.User;

public interface ApiChallengeService {

    String getLoginChallenge(String username, LoginChallengeCallback callback);

    boolean testUserToken(User user, String token);

    String getUserChallenge(User user, String token);
}
