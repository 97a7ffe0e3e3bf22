package se.tortevio.dbaccess;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class handling all of the communication with DB through JDBC. The actual
 * connections are created and pooled using the DBConnectionPool class. Is a
 * Singleton.
 */
public class DBConnectionManager implements IDBAccessSubsystem, DataSource {

	private static final Logger log = LogManager.getLogger(DBConnectionManager.class);

	// Singleton
	private static volatile DBConnectionManager theSingleton = null;

	/**
	 * Pools are created lazily: the main one on the first getConnection, the other on the first
	 * getConnectionwithoutDB.
	 */
	private DBConnectionPool oDBConnectionPool = null;
	private DBConnectionPool connectionPoolWithoutDB = null;

	/**
	 * Set on first use of each pool and cleared only in uninit.
	 */
	private boolean isWithDBConnectionInitialized = false;
	private boolean isWithoutDBConnectionInitialized = false;

	/**
	 * Get the singleton
	 *
	 * @return the theSingleton
	 */
	public static DBConnectionManager getSingleton() {
		// Double-checked locking; it relies on theSingleton being volatile so the fully built
		// instance is seen.
		if (theSingleton == null) {
			synchronized (DBConnectionManager.class) {
				if (theSingleton == null) {
					theSingleton = new DBConnectionManager();
				}
			}
		}
		return theSingleton;
	}

	/**
	 * Default constructor for singleton class.
	 *
	 */
	private DBConnectionManager() {
	}

	private void init() {
		oDBConnectionPool = new DBConnectionPool();
		log.info("I16052 : Init: DB connection pool created.");

	}

	private void initWithoutDBPool() {
		// Pool used by getConnectionwithoutDB for connections that name no database.
		connectionPoolWithoutDB = new DBConnectionPool(true);
	}

	/**
	 * Returns a <i>used</i> (managed) connection to its pool. All
	 * connections supplied to this object(including the ones coming from pools)
	 * must be returned using this method to prevent pool exhaustion.
	 */
	@Override
	public void freeConnection(Connection freeConn) {
		// Connections go to the main pool whenever it exists. With neither pool created, this
		// throws NullPointerException.
		if (oDBConnectionPool == null) {
			connectionPoolWithoutDB.freeConnection(freeConn);
		} else {
			oDBConnectionPool.freeConnection(freeConn);
		}
	}

	/**
	 * NOTE!!! Always make sure to return this connection using the
	 * {@link #freeConnection(Connection)} method when you're done using it,
	 * otherwise there's a chance of connection pool exhaustion!
	 */
	@Override
	public Connection getConnection() throws SQLException {
		synchronized (DBConnectionManager.class) {
			if (!isWithDBConnectionInitialized) {
				init();
				isWithDBConnectionInitialized = true;
			}
		}
		return oDBConnectionPool.getConnection();
	}

	public DBConnectionPool getDBConnectionPool() {
		return oDBConnectionPool;
	}

	/**
	 * Returns conn to the database but without database name something like
	 * 'jdbc:sqlserver://203.0.113.10:1433' and that is for connecting database only.
	 *
	 * @return Connection or null if no connection.
	 * @throws SQLException
	 */

	public Connection getConnectionwithoutDB() throws SQLException {
		synchronized (DBConnectionManager.class) {
			if (!isWithoutDBConnectionInitialized) {
				initWithoutDBPool();
				isWithoutDBConnectionInitialized = true;
			}
		}
		return connectionPoolWithoutDB.getConnection();
	}

	/**
	 * Uninitialize manager and empty all connections. Should really only be called
	 * by parent object
	 */
	public void uninit() {
		// Uses the same lock as getSingleton. Clearing the flags lets a retained reference build
		// new pools on its next request; getSingleton then returns a new instance.
		synchronized (DBConnectionManager.class) {
			if (oDBConnectionPool != null) {
				isWithDBConnectionInitialized = false;
				oDBConnectionPool.closePool();
				oDBConnectionPool = null;
			}
			if (connectionPoolWithoutDB != null) {
				isWithoutDBConnectionInitialized = false;
				connectionPoolWithoutDB.closePool();
				connectionPoolWithoutDB = null;
			}
			// Reset singleton
			theSingleton = null;
		}
	}

	public boolean isConnectionTracking() {
		// False before the first getConnection and after uninit.
		if (getDBConnectionPool() == null) {
			return false;
		} else {
			return getDBConnectionPool().isConnectionTracking();
		}
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		// The arguments are ignored; connections come from the pool's configured credentials.
		return getConnection();
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return null;
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		// Ignore
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		// Ignore
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		// Fixed value; setLoginTimeout does not change it.
		return 1;
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return null;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Returns this for any requested type, while isWrapperFor always reports false. The cast
		// is unchecked, so an unrelated type fails with ClassCastException at the caller's
		// assignment.
		@SuppressWarnings("unchecked")
		T t = (T) this;
		return t;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}
}
