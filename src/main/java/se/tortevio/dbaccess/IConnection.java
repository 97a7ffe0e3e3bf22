/*
 * Declares the connection handle used across this package: it exposes the underlying JDBC
 * Connection alongside transaction, savepoint, metadata and liveness calls. DBFactory builds
 * statements on getConnection and passes freeConnection's boolean back to its own caller.
 */
package se.tortevio.dbaccess;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;

public interface IConnection {
	public Connection getConnection();

	public boolean freeConnection();

	public void setConnection(Connection con);

	public void setAutoCommit(boolean b) throws SQLException;

	public boolean getAutoCommit() throws SQLException;

	public DatabaseMetaData getMetaData() throws SQLException;

	public void commit() throws SQLException;

	public void rollback() throws SQLException;

	public void setAlive(boolean alive);

	public boolean isAlive();

	public Savepoint setSavepoint(String name) throws SQLException;

	public void rollback(Savepoint saveobj) throws SQLException;

	public void close() throws SQLException;

	public boolean isConnectionWithDatabase();
}
