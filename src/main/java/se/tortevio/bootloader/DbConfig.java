/*
 * Spring configuration that publishes the database controller and the DataSource as beans. If the
 * controller fails to construct, the error is logged and rethrown, so context startup fails
 * instead of proceeding without a database.
 */
package se.tortevio.bootloader;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.dbaccess.DBConfigController;
import se.tortevio.dbaccess.DBConnectionManager;

@Configuration
public class DbConfig {
  
  private static final Logger log = LogManager.getLogger(DbConfig.class);
  
  @Bean
  public DBConfigController getDbConfigController() throws InitializationException {
    try {
      return new DBConfigController();
    } catch (InitializationException e) {
      log.error("L45445 : Failed to initialize DB.", e);
      throw new InitializationException("Failed to initialize DB.", e);
    }
  }
  
  /**
   * The DataSource bean is whatever DBConnectionManager.getSingleton() returns; no new connection
   * source is built here.
   */
  @Bean
  public DataSource getDataSource() {
    return DBConnectionManager.getSingleton();
  }

}
