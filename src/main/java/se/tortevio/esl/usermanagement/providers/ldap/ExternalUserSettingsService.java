/*
 * Persists language and start-page settings keyed by username.
 */
package se.tortevio.esl.usermanagement.providers.ldap;

public interface ExternalUserSettingsService {

    void deleteByUsername(String username);

    void save(String username, String language, String startPage);

}
