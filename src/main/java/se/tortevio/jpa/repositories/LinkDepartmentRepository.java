/*
 * Looks up link department entities by exact id, by id prefix, or by the backoffice flag.
 */
package se.tortevio.jpa.repositories;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.LinkDepartmentEntity;

@Repository
public interface LinkDepartmentRepository extends CrudRepository<LinkDepartmentEntity, String> {
    /**
     * Returns the entity itself rather than an Optional, so callers get null when it is absent.
     */
    LinkDepartmentEntity findById(String nodeId);

    @Override
    List<LinkDepartmentEntity> findAll();

    /**
     * Expects at most one backoffice department; a second row with the flag set makes Spring Data
     * throw.
     */
    LinkDepartmentEntity findByBackofficeTrue();

    /**
     * Prefix match, so "12" finds both "12" and "123".
     */
    List<LinkDepartmentEntity> findByIdStartingWith(String nodeId);
}
