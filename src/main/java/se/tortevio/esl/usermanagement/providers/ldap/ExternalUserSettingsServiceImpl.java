/*
 * Stores and removes username-keyed settings rows through the JPA repository, each operation in
 * its own transaction.
 */
package se.tortevio.esl.usermanagement.providers.ldap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.jpa.entity.usermanagement.ExternalUserSettingsEntity;
import se.tortevio.jpa.repositories.usermanagement.ExternalUserSettingsRepository;

@Service
public class ExternalUserSettingsServiceImpl implements ExternalUserSettingsService {

    @Autowired
    private ExternalUserSettingsRepository userSettingsRepository;

    @Override
    @Transactional
    public void deleteByUsername(final String username) {
        userSettingsRepository.deleteByUsername(username);
    }

    @Override
    @Transactional
    public void save(final String username, final String language, final String startPage) {
        // The null id makes the repository treat the entity as new, so save inserts instead of
        // updating; updateUser in the LDAP user provider deletes the old row first, giving one row
        // per username.
        final ExternalUserSettingsEntity settings = new ExternalUserSettingsEntity(null, username, language, startPage);
        userSettingsRepository.save(settings);
    }
}
