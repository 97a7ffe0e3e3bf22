/*
 * Spring repository bean for PrintModelConfiguration entities, adding to the inherited operations
 * a bulk delete that clears every model row.
 */
package se.tortevio.jpa.dao;

import org.springframework.stereotype.Repository;

import se.tortevio.jpa.PricerSpringDAOBase;
import se.tortevio.jpa.entity.PrintModelConfiguration;

/**
 * DAO for the print model configurations.
 */
@Repository("PrintModelConfigurationDAO")
public class PrintModelConfigurationDAO
extends PricerSpringDAOBase<PrintModelConfiguration>
{
    public PrintModelConfigurationDAO() {
        super(PrintModelConfiguration.class);
    }

    /**
     * The named query deletes in one statement, so entities already held by the persistence
     * context are not updated, and a transaction must be active.
     */
    public void deleteAll() {
        getEntityManager().createNamedQuery(
                "PrintConfigurationQueries.DeleteAllModels")
        .executeUpdate();
    }
}
