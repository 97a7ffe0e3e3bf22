package se.tortevio.dbaccess;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class interacts with the Connection Pool Manager to give connections to the applications and to free the connections
 * 
 */
public interface IDBAccessSubsystem {
	/**
	 * Each connection from getConnection should be passed back here once.
	 */
	void freeConnection(Connection connection);

	Connection getConnection() throws SQLException;

}
