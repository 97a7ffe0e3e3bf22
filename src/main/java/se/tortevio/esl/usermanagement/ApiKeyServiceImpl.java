/*
 * Stores API keys in a repository, one row per key, so a username may own several.
 */
package se.tortevio.esl.usermanagement;

import java.util.ArrayList;
import java.util.List;

import org.jfree.util.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.esl.usermanagement.exception.ApiKeyNotFoundException;
import se.tortevio.jpa.entity.usermanagement.ApiKeyEntity;
import se.tortevio.jpa.repositories.usermanagement.ApiKeyRepository;

@Service
public class ApiKeyServiceImpl implements ApiKeyService {

    private final ApiKeyRepository repository;

    @Autowired
    public ApiKeyServiceImpl(ApiKeyRepository repository) {
        this.repository = repository;
    }

    @Transactional(readOnly = true)
    @Override
    public List<String> getApiKeys(String username) throws ApiKeyNotFoundException {
        // A user with no rows gets ApiKeyNotFoundException rather than an empty list, and
        // ApiChallengeServiceImpl treats that as a failed check.
        List<ApiKeyEntity> apiKeys = repository.findByUsername(username);
        if (apiKeys.isEmpty()) {
            Log.error("L84759 : Failed to get API key. User does not have a API key.");
            throw new ApiKeyNotFoundException();
        }
        List<String> keys = new ArrayList<>();
        for (ApiKeyEntity key : apiKeys) {
            keys.add(key.getApiKey());
        }
        return keys;
    }

    @Transactional
    @Override
    public void setApiKey(String username, String apiKey) {
        // A null id inserts a new row, so calling this again adds a further key instead of
        // replacing the old one.
        repository.save(new ApiKeyEntity(null, username, apiKey));
    }

    @Transactional
    @Override
    public void revokeApiKey(String username) {
        // Removes every key of the user in one call.
        repository.deleteByUsername(username);
    }
}
