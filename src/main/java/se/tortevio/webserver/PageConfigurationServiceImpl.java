/*
 * Loads and replaces the configuration entries of one page through a DAO, on top of entity-manager
 * and transaction handling inherited from the base class. Reads turn each stored entity into its
 * remote form and release the entity manager in a finally block, whether or not the query
 * succeeds. Saves run in one transaction that deletes all of the page's rows and then merges the
 * new entries. On any failure the save logs, rolls back and rethrows, so the old rows stay in
 * place.
 */
package se.tortevio.webserver;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import se.tortevio.Remote.Remotable;
import se.tortevio.commons.web.PageConfiguration;
import se.tortevio.jpa.TransactionBaseImpl;
import se.tortevio.jpa.dao.PageConfigurationDAO;

@Service("PageConfigurationServie")
public class PageConfigurationServiceImpl extends TransactionBaseImpl implements PageConfigurationServiceInternal {
    private static final Logger log = LogManager.getLogger(PageConfigurationServiceImpl.class);

    @Override
    public List<? extends PageConfiguration> getPageConfiguration(String page) {
        try {
            PageConfigurationDAO dao = new PageConfigurationDAO();
            // Each entity is converted through its remote-object view, so callers get the remote
            // form and not the JPA entities.
            return dao.getByPage(page).stream().map(Remotable::getRemoteObject).collect(Collectors.toList());
        } finally {
           releaseEntityManager();
        }
    }

    @Override
    public void savePageConfiguration(String page, List<? extends PageConfiguration> pageConfig) {
        // The transaction must be open before the delete and merges, so that a rollback can undo
        // both together.
        requireTransaction();
        try {
            PageConfigurationDAO dao = new PageConfigurationDAO();
            // Saving replaces the page's configuration rather than adding to it: an empty list
            // leaves the page with no entries.
            dao.deleteAllByPage(page);
            for (PageConfiguration el : pageConfig) {
                dao.merge(new se.tortevio.jpa.entity.PageConfiguration(el));
            }
        } catch (Exception e) {
            log.debug("D70093 : Page configuration save failed", e);
            // The rollback comes before endTransaction in finally, so the delete is not committed
            // on failure; callers see a RuntimeException wrapping the cause.
            rollbackTransaction();
            throw new RuntimeException("Page configuration save failed", e);
        } finally {
            endTransaction();
        }

    }
}
