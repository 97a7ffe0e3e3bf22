/*
 * Deletes a command together with its entry rows and their sic rows. It uses native SQL for the
 * children and the entity manager for the command itself.
 */
package se.tortevio.jpa.repositories;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;

public class BackOfficeCommandRepositoryImpl implements BackOfficeCommandRepositoryCustom {

    private EntityManager entityManager;

    @PersistenceContext
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public void deleteCascade(BackOfficeCommand backOfficeCommand) {
        // Detaches all managed entities first, so stale instances of rows about to be deleted are
        // not flushed back later.
        entityManager.clear();
        // Sic rows go first because they are found through the entry rows; deleting entries first
        // would leave this join matching nothing.
        entityManager.createNativeQuery("DELETE bces FROM backoffice_command_entry_sic bces, backoffice_command_entry bce WHERE bce.BACKOFFICE_COMMAND_ID=:id AND bces.BACKOFFICE_COMMAND_ENTRY_ID=bce.ID")
                .setParameter("id", backOfficeCommand.getId()).executeUpdate();
        entityManager.createNativeQuery("DELETE bce FROM backoffice_command_entry bce WHERE bce.BACKOFFICE_COMMAND_ID=:id")
                .setParameter("id", backOfficeCommand.getId()).executeUpdate();
        // After clear, the passed instance is detached and remove needs a managed one, so the
        // command is loaded again by id.
        BackOfficeCommand foundCmd = entityManager.find(BackOfficeCommand.class, backOfficeCommand.getId());
        entityManager.remove(foundCmd);
    }
}
