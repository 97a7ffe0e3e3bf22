/*
 * Spring Data repository for API key entities keyed by Long, with derived queries that find or
 * delete all keys of one username.
 */
package se.tortevio.jpa.repositories.usermanagement;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

import se.tortevio.jpa.entity.usermanagement.ApiKeyEntity;

public interface ApiKeyRepository extends CrudRepository<ApiKeyEntity, Long> {
    List<ApiKeyEntity> findByUsername(String username);
    void deleteByUsername(String username);
}
