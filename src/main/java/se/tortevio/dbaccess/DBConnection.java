/*
 * Wraps a pooled JDBC connection so that connections never handed back can be found. The
 * constructor records the current time and an Exception whose stack shows the caller. close marks
 * the wrapper closed, closes the inner connection and logs how long it was held; finalize logs the
 * saved stack if close never ran. Every other method passes straight to the inner connection, so
 * statements and result sets come from it directly and are not tracked by this class.
 */
package se.tortevio.dbaccess;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A pooled connection that keeps track of where it was taken from the pool. DBConnectionPool hands
 * it out when connection tracking is on. Closing it returns the connection to the pool and logs how
 * long it was held; one that is garbage collected without being closed is logged as leaked, with
 * the stack of the code that took it.
 */
public class DBConnection implements Connection {
	private static final Logger log = LogManager.getLogger(DBConnection.class);

	/**
	 * Inner connection that every call is forwarded to; it is final, so close and finalize always
	 * refer to the connection that was taken.
	 */
	private final Connection connection;
	/**
	 * Created but never thrown, only to capture the stack at the moment the connection is taken;
	 * finalize logs it.
	 */
	private final Exception obtainedAt;
	/**
	 * Wall-clock milliseconds at construction; close subtracts this from the current time, so a
	 * connection held from 1000 to 1250 logs 250 ms.
	 */
	private final long obtainedTime;
	/**
	 * Volatile because finalize runs on the finalizer thread and must see a close made by the
	 * thread that used the connection.
	 */
	private volatile boolean closed = false;

	/**
	 * Wrap the connection as soon as the pool hands it out: both the stack and the start time are
	 * taken here, so a wrapper made later points at a different caller and counts less time.
	 */
	public DBConnection(Connection connection) {
		this.connection = connection;
		this.obtainedAt = new Exception("Connection taken from the pool here");
		this.obtainedTime = System.currentTimeMillis();
		log.trace("T16760 : Connection {} taken from the pool", connection);
	}

	/**
	 * A second close does nothing, so the connection goes back to the pool only once.
	 */
	@Override
	public void close() throws SQLException {
		// Checked before the flag is set, so a second close neither closes the inner connection
		// again nor logs a second held time.
		if (closed) {
			return;
		}
		// Set before the inner close, so if that close throws, the wrapper still counts as closed:
		// finalize will not report it and isClosed returns true.
		closed = true;
		connection.close();
		// Reached only when the inner close did not throw, so a failed return to the pool writes
		// no held-time line.
		log.trace("T16761 : Connection {} returned to the pool after {} ms", connection, System.currentTimeMillis() - obtainedTime);
	}

	/**
	 * Runs only when the collector reclaims an unclosed wrapper, which may be long after the leak
	 * or never. It only logs and does not close the inner connection.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			// Reads the volatile flag, so a wrapper closed on any thread is skipped.
			if (!closed) {
				log.error("E16762 : Connection " + connection + " was never returned to the pool. It was taken here:", obtainedAt);
			}
		} finally {
			// Kept in finally so the superclass finalizer still runs if logging throws.
			super.finalize();
		}
	}

	/**
	 * Forwarded without setting closed, so an aborted wrapper is still reported by finalize unless
	 * close is also called.
	 */
	@Override
	public void abort(Executor executor) throws SQLException {
		connection.abort(executor);
	}

	@Override
	public void clearWarnings() throws SQLException {
		connection.clearWarnings();
	}

	/**
	 * Transaction calls go straight to the inner connection; close here neither commits nor rolls
	 * back.
	 */
	@Override
	public void commit() throws SQLException {
		connection.commit();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return connection.createArrayOf(typeName, elements);
	}

	@Override
	public Blob createBlob() throws SQLException {
		return connection.createBlob();
	}

	@Override
	public Clob createClob() throws SQLException {
		return connection.createClob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return connection.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return connection.createSQLXML();
	}

	/**
	 * Statements come from the inner connection without a wrapper, so this class tracks no
	 * statement left open.
	 */
	@Override
	public Statement createStatement() throws SQLException {
		return connection.createStatement();
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return connection.createStatement(resultSetType, resultSetConcurrency);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return connection.createStruct(typeName, attributes);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return connection.getAutoCommit();
	}

	@Override
	public String getCatalog() throws SQLException {
		return connection.getCatalog();
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return connection.getClientInfo();
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return connection.getClientInfo(name);
	}

	@Override
	public int getHoldability() throws SQLException {
		return connection.getHoldability();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return connection.getMetaData();
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return connection.getNetworkTimeout();
	}

	@Override
	public String getSchema() throws SQLException {
		return connection.getSchema();
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return connection.getTransactionIsolation();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return connection.getTypeMap();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return connection.getWarnings();
	}

	/**
	 * True once close has run here, whatever the inner connection says; the inner check still
	 * catches a connection closed another way, such as by abort.
	 */
	@Override
	public boolean isClosed() throws SQLException {
		return closed || connection.isClosed();
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return connection.isReadOnly();
	}

	/**
	 * Does not look at closed, so it answers for the inner connection even after this wrapper was
	 * closed.
	 */
	@Override
	public boolean isValid(int timeout) throws SQLException {
		return connection.isValid(timeout);
	}

	/**
	 * Asked of the inner connection rather than of this wrapper.
	 */
	@Override
	public boolean isWrapperFor(Class<?> type) throws SQLException {
		return connection.isWrapperFor(type);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		return connection.nativeSQL(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return connection.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return connection.prepareCall(sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return connection.prepareStatement(sql, columnIndexes);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return connection.prepareStatement(sql, columnNames);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return connection.prepareStatement(sql, autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		connection.releaseSavepoint(savepoint);
	}

	/**
	 * Like commit, acts on the inner connection's open transaction and keeps no state here.
	 */
	@Override
	public void rollback() throws SQLException {
		connection.rollback();
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		connection.rollback(savepoint);
	}

	/**
	 * State such as auto-commit, read-only, catalog and isolation is set on the inner connection;
	 * this wrapper keeps no copy of it.
	 */
	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		connection.setAutoCommit(autoCommit);
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		connection.setCatalog(catalog);
	}

	/**
	 * Declared to throw SQLClientInfoException as the Connection interface requires; the inner
	 * connection's exception passes through.
	 */
	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		connection.setClientInfo(name, value);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		connection.setClientInfo(properties);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		connection.setHoldability(holdability);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		connection.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		connection.setReadOnly(readOnly);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return connection.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		return connection.setSavepoint(name);
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		connection.setSchema(schema);
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		connection.setTransactionIsolation(level);
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		connection.setTypeMap(map);
	}

	/**
	 * Answered by the inner connection, so the tracking layer is skipped: code that unwraps and
	 * then closes the result closes the inner connection without setting closed here.
	 */
	@Override
	public <T> T unwrap(Class<T> type) throws SQLException {
		return connection.unwrap(type);
	}
}
