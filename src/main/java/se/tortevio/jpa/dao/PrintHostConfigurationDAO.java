/*
 * Spring repository bean for PrintHostConfiguration entities whose only addition to the inherited
 * operations is a bulk delete of every host row.
 */
package se.tortevio.jpa.dao;

import org.springframework.stereotype.Repository;

import se.tortevio.jpa.PricerSpringDAOBase;
import se.tortevio.jpa.entity.PrintHostConfiguration;

/**
 * DAO for the host print configuration.
 */
@Repository("PrintHostConfigurationDAO")
public class PrintHostConfigurationDAO
extends PricerSpringDAOBase<PrintHostConfiguration>
{
    public PrintHostConfigurationDAO() {
        super(PrintHostConfiguration.class);
    }

    /**
     * Runs a named bulk delete with no parameters; it needs an active transaction and bypasses
     * entity lifecycle callbacks.
     */
    public void deleteAll() {
        getEntityManager().createNamedQuery(
                "PrintConfigurationQueries.DeleteAllHosts")
        .executeUpdate();
    }
}
