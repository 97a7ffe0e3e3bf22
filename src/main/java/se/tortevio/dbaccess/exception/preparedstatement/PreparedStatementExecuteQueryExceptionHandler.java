/*
 * Prepared-statement handler whose retry runs executeQuery() on the rebuilt statement.
 * handleException returns that ResultSet typed as Object, so callers must cast it. The sql given
 * to the constructors is prepared again after each reconnect.
 */
package se.tortevio.dbaccess.exception.preparedstatement;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.PreparedStatementData;

public class PreparedStatementExecuteQueryExceptionHandler extends PreparedStatementExceptionHandler {

	public PreparedStatementExecuteQueryExceptionHandler(PreparedStatement stmt,
			IConnection connection, int numberOfRetries, String sql) {
		super(stmt, connection, numberOfRetries, sql);
	}

	public PreparedStatementExecuteQueryExceptionHandler(PreparedStatement stmt,
			IConnection connection, int numberOfRetries, int resultSetType,
			int resultSetConcurrency, String sql,
			Vector<PreparedStatementData> queryParameters) {
		super(stmt, connection, numberOfRetries, sql, resultSetType, resultSetConcurrency);
	}

	/**
	 * The statement here is the one just rebuilt on the new connection, not the one that failed.
	 */
	@Override
	protected ResultSet execute() throws SQLException {
		return stmt.executeQuery();
	}}
