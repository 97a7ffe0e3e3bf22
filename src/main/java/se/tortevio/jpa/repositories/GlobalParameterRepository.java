/*
 * Plain CRUD repository for global parameter entities keyed by a string name.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.GlobalParameterEntity;

@Repository
public interface GlobalParameterRepository extends CrudRepository<GlobalParameterEntity, String> {
}
