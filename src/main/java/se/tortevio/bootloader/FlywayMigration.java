/*
 * Base for classes that run Flyway schema migrations on a given DataSource. It passes the
 * configured database name to the migration scripts as the db_schema placeholder.
 */
package se.tortevio.bootloader;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;

import se.tortevio.dbaccess.DBConfigController;

public abstract class FlywayMigration {
  protected void executeFlywayMigration(DataSource dataSource) {
    Flyway flyway = new Flyway();
    flyway.setDataSource(dataSource);
    Map<String, String> placeHolder = new HashMap<String, String>();
    // DBConfigController's singleton must already be configured before this call.
    placeHolder.put("db_schema", DBConfigController.getSingleton().getDatabaseConfiguration().getDatabaseParameters().getDatabase());
    flyway.setPlaceholders(placeHolder);
    flyway.migrate();
  }
}
