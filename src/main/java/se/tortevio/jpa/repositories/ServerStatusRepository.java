/*
 * Stores server status values, each addressed by a subsystem and key pair.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.jpa.entity.ServerStatusEntity;

@Repository
public interface ServerStatusRepository extends CrudRepository<ServerStatusEntity, Long> {
    /**
     * Returns null when no row matches. If more than one row matches, Spring Data throws an
     * IncorrectResultSizeDataAccessException, so each subsystem and key pair must stay unique.
     */
    ServerStatusEntity findOneBySubsystemAndKey(ServerStatusSubsystem subsystem, ServerStatusKey key);
}
