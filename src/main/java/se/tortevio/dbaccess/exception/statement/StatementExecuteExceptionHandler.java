/*
 * Plain-statement handler whose retry calls execute(sql) on a newly created statement and returns
 * its Boolean, which is true when the first result is a ResultSet.
 */
package se.tortevio.dbaccess.exception.statement;

import java.sql.SQLException;
import java.sql.Statement;

import se.tortevio.dbaccess.IConnection;

public class StatementExecuteExceptionHandler extends StatementExceptionHandler {

	public StatementExecuteExceptionHandler(Statement stmt,
			IConnection connection, int numberOfRetries) {
		super(stmt, connection, numberOfRetries);
	}

	public StatementExecuteExceptionHandler(Statement stmt,
			IConnection connection, int numberOfRetries, int resultSetType,
			int resultSetConcurrency) {
		super(stmt, connection, numberOfRetries, resultSetType, resultSetConcurrency);
	}

	/**
	 * The sql comes from setSql; if setSql was never called, null is passed to the driver.
	 */
	@Override
	protected Boolean execute() throws SQLException {
		return stmt.execute(sql);
	}}
