/*
 * PRC configuration entities with integer ids, found and deleted by name.
 */
package se.tortevio.jpa.repositories;

import java.util.Optional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.prc.PrcConfigEntity;

@Repository
public interface PrcConfigRepository extends CrudRepository<PrcConfigEntity, Integer> {
    /**
     * Empty Optional when no configuration has the name.
     */
    Optional<PrcConfigEntity> findByName(@Param("name") String name);
    /**
     * Derived delete that loads matching rows first; it needs a transaction.
     */
    void deleteByName(@Param("name") String name);
}
