/*
 * Contract that DBFactory implements and PRCHistoryGenerator is injected with: obtain an
 * IConnection, build plain or prepared statements on it, optionally with a JDBC result set type
 * and concurrency, then hand it to freeConnection.
 */
package se.tortevio.dbaccess;

import java.sql.SQLException;
import java.util.List;

public interface IDBFactory {

	IPreparedStatement createPreparedStatement(String sqlString, IConnection connObj, int resultSetType, int resultSetConcurrency)
			throws SQLException;

	IPreparedStatement createPreparedStatement(String sqlString, IConnection connObj) throws SQLException;

	IStatement createStatement(IConnection connObj) throws SQLException;

	IStatement createStatement(IConnection connObj, int resultSetType, int resultSetConcurrency) throws SQLException;

	IConnection createConnection() throws SQLException;

	boolean freeConnection(IConnection connObj);

	List<String> getAllPricerTableNames() throws SQLException;
}
