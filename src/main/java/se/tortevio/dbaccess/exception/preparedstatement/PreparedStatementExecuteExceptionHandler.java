/*
 * Prepared-statement handler whose retry runs PreparedStatement.execute() on the rebuilt statement
 * and returns its Boolean, which is true when the first result is a ResultSet. Its constructors
 * pass the sql to the parent, which prepares it again after a reconnect.
 */
package se.tortevio.dbaccess.exception.preparedstatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.PreparedStatementData;

public class PreparedStatementExecuteExceptionHandler extends PreparedStatementExceptionHandler {

	public PreparedStatementExecuteExceptionHandler(PreparedStatement stmt,
			IConnection connection, int numberOfRetries, String sql) {
		super(stmt, connection, numberOfRetries, sql);
	}

	public PreparedStatementExecuteExceptionHandler(PreparedStatement stmt,
			IConnection connection, int numberOfRetries, int resultSetType,
			int resultSetConcurrency, String sql,
			Vector<PreparedStatementData> queryParameters) {
		super(stmt, connection, numberOfRetries, sql, resultSetType, resultSetConcurrency);
	}

	/**
	 * Runs the statement built by getExecutableStatement, already prepared with any stored
	 * parameters bound, so no sql is passed here.
	 */
	@Override
	protected Boolean execute() throws SQLException {
		return stmt.execute();
	}}
