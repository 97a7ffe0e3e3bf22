/*
 * Spring Data CRUD repository for article group configurations keyed by Long id. The finder's
 * query is derived from its method name and matches propertyName exactly.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.ArticleGroupConfiguration;

@Repository
public interface ArticleGroupConfigurationRepository extends CrudRepository<ArticleGroupConfiguration, Long> {
    public Iterable<ArticleGroupConfiguration> findByPropertyName(String propertyName);
}
