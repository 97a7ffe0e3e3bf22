/*
 * Points the database configuration at "test", builds a PricerEntityManagerFactory and checks two
 * things. The entity manager a thread gets from EntitiyManagerHandlerImpl must run on that
 * database, and the factory's metamodel must know ArticleGroup.
 */
package se.tortevio.jpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.persistence.EntityManager;

import org.junit.Test;

import se.tortevio.dbaccess.DBConfigController;
import se.tortevio.dbaccess.DBConnectionManager;
import se.tortevio.jpa.entity.ArticleGroup;

/**
 * Needs the MariaDB of config/DatabaseConfiguration.xml; the test uses its database "test".
 */
public class PricerEntityManagerFactoryTest {

    @Test
    public void entityManagersRunOnThePooledDatabaseAndKnowTheScannedEntities() throws Exception {
        // The database is chosen before the factory is made, and SELECT DATABASE() then checks
        // that the connections point at it.
        new DBConfigController().setDatabase("test");
        PricerEntityManagerFactory factory = new PricerEntityManagerFactory();
        try {
            // The thread's entity manager comes from the singleton, as the DAOs get theirs.
            EntityManager em = new EntitiyManagerHandlerImpl().getEntityManager();
            assertEquals("test", em.createNativeQuery("SELECT DATABASE()").getSingleResult());
            // Found by the package scan, with its "PricerGenerator" id generator resolved.
            assertNotNull(factory.getMetamodel().entity(ArticleGroup.class));
            EntitiyManagerHandlerImpl.forceCleanup();
        } finally {
            // Closing the factory and uninitialising the connection manager in finally releases
            // the pool even when an assertion fails.
            factory.close();
            DBConnectionManager.getSingleton().uninit();
        }
    }
}
