/*
 * Spring Data repository for users keyed by Long, with derived lookup and delete by username; the
 * lookup yields null when none matches.
 */
package se.tortevio.jpa.repositories.usermanagement;

import org.springframework.data.repository.CrudRepository;

import se.tortevio.jpa.entity.usermanagement.UserEntity;

public interface UserRepository extends CrudRepository<UserEntity, Long> {
    UserEntity findByUsername(final String userName);
    void deleteByUsername(final String userName);
}
