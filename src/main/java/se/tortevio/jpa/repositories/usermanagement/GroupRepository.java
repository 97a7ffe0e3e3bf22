/*
 * Spring Data repository for groups, with a derived query returning every group whose
 * externalGroups value equals the given string.
 */
package se.tortevio.jpa.repositories.usermanagement;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

import se.tortevio.jpa.entity.usermanagement.GroupEntity;

public interface GroupRepository extends CrudRepository<GroupEntity, Long> {
    List<GroupEntity> findByExternalGroups (String externalGroups);
}
