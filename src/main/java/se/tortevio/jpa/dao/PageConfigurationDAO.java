/*
 * Reads and bulk-deletes PageConfiguration rows selected by page name, using named queries that
 * bind the page to the pageName parameter.
 */
package se.tortevio.jpa.dao;

import java.util.List;

import se.tortevio.jpa.PricerDAOBase;
import se.tortevio.jpa.entity.PageConfiguration;

public class PageConfigurationDAO
extends PricerDAOBase<PageConfiguration>
{
    public PageConfigurationDAO() {
        super(PageConfiguration.class);
    }

    public List<PageConfiguration> getByPage(String page) {
        return getAll(
                "WebConfigurationQueries.FindConfigurationByPage", "pageName", page);
    }

    /**
     * A bulk delete through executeUpdate needs an active transaction, and it does not remove
     * PageConfiguration entities already loaded in the persistence context.
     */
    public void deleteAllByPage(String page) {
        getEntityManager().createNamedQuery("WebConfigurationQueries.DeleteByPage")
        .setParameter("pageName", page)
        .executeUpdate();
    }
}
