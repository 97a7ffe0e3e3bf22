/*
 * Hand-written part of the entry repository, using the injected entity manager. One method marks a
 * single entry processed through a named update query. The other finds sic codes used more than
 * once within a command, across the three sic columns and the separate sic table. It then
 * collects, through one named query per duplicated sic, the results for that command into a set,
 * so each value appears once.
 */
package se.tortevio.jpa.repositories;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;

public class BackOfficeCommandEntryRepositoryImpl implements BackOfficeCommandEntryRepositoryCustom {

    private static final Logger log = LogManager.getLogger(BackOfficeCommandEntryRepositoryImpl.class);

    private EntityManager entityManager;

    /**
     * The container injects a transaction-scoped entity manager through this setter.
     */
    @PersistenceContext
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public void setProcessed(BackOfficeCommandEntry backOfficeCommandEntry) {
        // Runs a named update keyed by the entry's id; a null entry fails on getId before any
        // query runs.
        Query query = entityManager.createNamedQuery("BackOfficeQueries.setProcessed");
        query.setParameter("id", backOfficeCommandEntry.getId());
        query.executeUpdate();
    }

    @Override
    public Collection<String> getDuplicatedSics(BackOfficeCommand cmd) {
        // UNION ALL keeps repeated values, which the HAVING count relies on; plain UNION would
        // merge them and hide duplicates. For example, sic "X" as sic1 of one entry and in the sic
        // table of another yields two rows, so it is returned. count(sic) skips nulls, so empty
        // sic columns are never reported.
        Query query = entityManager.createNativeQuery("SELECT sic FROM (" +
                "SELECT sic1 AS sic FROM backoffice_command_entry WHERE BACKOFFICE_COMMAND_ID=:id UNION ALL " +
                "SELECT sic2 AS sic FROM backoffice_command_entry WHERE BACKOFFICE_COMMAND_ID=:id UNION ALL " +
                "SELECT sic3 AS sic FROM backoffice_command_entry WHERE BACKOFFICE_COMMAND_ID=:id UNION ALL " +
                "SELECT bces.sic AS sic FROM backoffice_command_entry_sic bces, backoffice_command_entry bce WHERE bces.BACKOFFICE_COMMAND_ENTRY_ID=bce.ID AND BACKOFFICE_COMMAND_ID=:id " +
                ") AS sics " +
                "GROUP BY sic HAVING count(sic) > 1;");
        query.setParameter("id", cmd.getId());
        List<String> sics = query.getResultList();
        // A set, so an entry reached through several duplicated sics is returned only once.
        Set<String> irCmdEntries = new HashSet<>();
        // One extra query per duplicated sic; no duplicates means an empty collection.
        for (String sic : sics) {
            query = entityManager.createNamedQuery("BackOfficeQueries.findBySic");
            query.setParameter("id", cmd.getId());
            query.setParameter("sic", sic);
            log.debug("L90201 : Duplicated sic has been found {}", sic);
            irCmdEntries.addAll(query.getResultList());
        }
        return irCmdEntries;
    }
}
