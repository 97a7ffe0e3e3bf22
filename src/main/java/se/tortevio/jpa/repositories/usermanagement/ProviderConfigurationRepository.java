/*
 * Spring Data CRUD repository for provider configuration entities keyed by Long, using only
 * inherited methods.
 */
package se.tortevio.jpa.repositories.usermanagement;

import org.springframework.data.repository.CrudRepository;

import se.tortevio.jpa.entity.usermanagement.ProviderConfigurationEntity;

public interface ProviderConfigurationRepository extends CrudRepository<ProviderConfigurationEntity, Long> {
}
