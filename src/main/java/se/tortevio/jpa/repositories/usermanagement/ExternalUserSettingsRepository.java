/*
 * Spring Data repository for external user settings keyed by Long; findByUsername expects at most
 * one row per username and yields null when none matches.
 */
package se.tortevio.jpa.repositories.usermanagement;

import org.springframework.data.repository.CrudRepository;

import se.tortevio.jpa.entity.usermanagement.ExternalUserSettingsEntity;

public interface ExternalUserSettingsRepository extends CrudRepository<ExternalUserSettingsEntity, Long> {
    ExternalUserSettingsEntity findByUsername(String userName);
    void deleteByUsername(String userName);
}
