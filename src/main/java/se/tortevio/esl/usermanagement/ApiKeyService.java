/*
 * Looks up, adds and revokes the API keys stored per username; getApiKeys reports a user without
 * keys by exception.
 */
package se.tortevio.esl.usermanagement;

import java.util.List;

import se.tortevio.esl.usermanagement.exception.ApiKeyNotFoundException;

public interface ApiKeyService {

    List<String> getApiKeys(String username) throws ApiKeyNotFoundException;

    void setApiKey(String username, String apiKey);

    void revokeApiKey(String username);
}
