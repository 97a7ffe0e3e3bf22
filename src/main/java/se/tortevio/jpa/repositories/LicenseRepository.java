/*
 * Plain CRUD repository for license entities with Long ids.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.LicenseEntity;

@Repository
public interface LicenseRepository extends CrudRepository<LicenseEntity, Long> {
}
