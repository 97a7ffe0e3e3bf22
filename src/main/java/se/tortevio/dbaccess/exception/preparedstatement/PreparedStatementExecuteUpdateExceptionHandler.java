/*
 * Prepared-statement handler whose retry runs executeUpdate() on the rebuilt statement and returns
 * the affected-row count as an Integer. handleException hands this back as Object. The
 * constructors pass the sql on so that it can be prepared again after a reconnect.
 */
package se.tortevio.dbaccess.exception.preparedstatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.PreparedStatementData;

public class PreparedStatementExecuteUpdateExceptionHandler extends PreparedStatementExceptionHandler {

	public PreparedStatementExecuteUpdateExceptionHandler(PreparedStatement stmt,
			IConnection connection, int numberOfRetries, String sql) {
		super(stmt, connection, numberOfRetries, sql);
	}

	public PreparedStatementExecuteUpdateExceptionHandler(PreparedStatement stmt,
			IConnection connection, int numberOfRetries, int resultSetType,
			int resultSetConcurrency, String sql,
			Vector<PreparedStatementData> queryParameters) {
		super(stmt, connection, numberOfRetries, sql, resultSetType, resultSetConcurrency);
	}

	/**
	 * Runs the rebuilt statement with its parameters already bound, so no sql argument is needed.
	 */
	@Override
	protected Integer execute() throws SQLException {
		return stmt.executeUpdate();
	}}
