/*
 * Plain-statement handler whose retry calls executeQuery(sql) on a newly created statement;
 * handleException returns the ResultSet typed as Object.
 */
package se.tortevio.dbaccess.exception.statement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import se.tortevio.dbaccess.IConnection;

public class StatementExecuteQueryExceptionHandler extends StatementExceptionHandler {

	public StatementExecuteQueryExceptionHandler(Statement stmt,
			IConnection connection, int numberOfRetries) {
		super(stmt, connection, numberOfRetries);
	}

	public StatementExecuteQueryExceptionHandler(Statement stmt,
			IConnection connection, int numberOfRetries, int resultSetType,
			int resultSetConcurrency) {
		super(stmt, connection, numberOfRetries, resultSetType, resultSetConcurrency);
	}

	/**
	 * The query text is sent again with every attempt, because a plain statement stores no sql.
	 */
	@Override
	protected ResultSet execute() throws SQLException {
		return stmt.executeQuery(sql);
	}}
