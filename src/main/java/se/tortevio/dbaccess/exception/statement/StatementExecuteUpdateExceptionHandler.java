/*
 * Plain-statement handler whose retry calls executeUpdate(sql) on a newly created statement and
 * returns the affected-row count as an Integer.
 */
package se.tortevio.dbaccess.exception.statement;

import java.sql.SQLException;
import java.sql.Statement;

import se.tortevio.dbaccess.IConnection;

public class StatementExecuteUpdateExceptionHandler extends StatementExceptionHandler {

	public StatementExecuteUpdateExceptionHandler(Statement stmt,
			IConnection connection, int numberOfRetries) {
		super(stmt, connection, numberOfRetries);
	}

	public StatementExecuteUpdateExceptionHandler(Statement stmt,
			IConnection connection, int numberOfRetries, int resultSetType,
			int resultSetConcurrency) {
		super(stmt, connection, numberOfRetries, resultSetType, resultSetConcurrency);
	}

	/**
	 * The sql set through setSql is run again as a new update on each attempt.
	 */
	@Override
	protected Integer execute() throws SQLException {
		return stmt.executeUpdate(sql);
	}}
