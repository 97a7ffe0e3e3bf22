/*
 * Declares the plain statement wrapper that DBFactory returns: SQL is passed to each execute call,
 * batches are built with addBatch, and getConnection returns the raw JDBC Connection rather than
 * the IConnection.
 */
package se.tortevio.dbaccess;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface IStatement {
	/**
	 * These values equal the java.sql.Statement constants of the same names, so they can be passed
	 * through to JDBC unchanged.
	 */
	public static final int CLOSE_CURRENT_RESULT = 1;

	public static final int KEEP_CURRENT_RESULT = 2;

	public static final int CLOSE_ALL_RESULTS = 3;

	public static final int SUCCESS_NO_INFO = -2;

	public static final int EXECUTE_FAILED = -3;

	public static final int RETURN_GENERATED_KEYS = 1;

	public static final int NO_GENERATED_KEYS = 2;

	ResultSet executeQuery(String sql) throws SQLException;

	int executeUpdate(String sql) throws SQLException;

	void close() throws SQLException;

	void cancel() throws SQLException;

	void setCursorName(String name) throws SQLException;

	boolean execute(String sql) throws SQLException;

	ResultSet getResultSet() throws SQLException;

	int getUpdateCount() throws SQLException;

	int getFetchSize() throws SQLException;

	void addBatch(String sql) throws SQLException;

	void clearBatch() throws SQLException;

	int[] executeBatch() throws SQLException;

	Connection getConnection() throws SQLException;

	int getResultSetConcurrency();

	void setResultSetConcurrency(int resultSetConcurrency);
}
