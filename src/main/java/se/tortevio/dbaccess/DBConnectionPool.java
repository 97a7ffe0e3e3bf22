/*
 * Builds a JDBC URL and connection properties from the configured database parameters, registers
 * the driver, and serves connections from a DBCP PoolingDataSource over a GenericObjectPool. The
 * constructor blocks until a test query succeeds. getConnection borrows a connection and wraps it
 * in DBConnection when tracking is configured or the pool is over 80% busy. freeConnection hands a
 * connection back by closing it, and closePool shuts the pool and deregisters the driver.
 */
package se.tortevio.dbaccess;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.settings.DatabaseParameters;

public class DBConnectionPool {
	private static final Logger log = LogManager.getLogger(DBConnectionPool.class);
	/**
	 * Also the pool's maximum of active connections, and so the denominator of the busy check in
	 * getConnection.
	 */
	private final int maxConnections;
	private final String password;
	private String url;
	private final String user;
	/**
	 * Stays null if loading the driver class fails; both closePool and deRegisterJDBCDriver
	 * deregister this instance.
	 */
	private Driver oDriver = null;
	private final String databaseEncoding;
	private boolean connectionTracking = false;

	private final PoolingDataSource conPool;
	private final GenericObjectPool connectionPool;

	public DBConnectionPool() {
		this(false);
	}

	public DBConnectionPool(boolean incAddr) {
		DatabaseParameters databaseParameters = DBConfigController.getSingleton().getDatabaseConfiguration().getDatabaseParameters();
		user = databaseParameters.getUser();
		password = databaseParameters.getPassword();
		String driver = databaseParameters.getDriver();
		url = databaseParameters.getUrl();
		String databaseAddress = databaseParameters.getDatabaseAddress();
		String database = databaseParameters.getDatabase();
		int port = databaseParameters.getPort();
		// incAddr leaves out the database name, and the literal address pipe selects a named-pipe
		// socket; otherwise host db, port 3306 and database p give the prefix followed by
		// db:3306/p.
		if (incAddr) {
			url += databaseAddress + ":" + port + "/";
		} else if ("pipe".equals(databaseAddress)) {
			url += "///" + database + "?socketFactory=com.mysql.jdbc.NamedPipeSocketFactory&namedPipePath=\\\\.\\Pipe\\mysql.sock";
		} else {
			url += databaseAddress + ":" + port + "/" + database;
		}
		maxConnections = databaseParameters.getMaxConnections();
		databaseEncoding = databaseParameters.getEncodingType();
		connectionTracking = databaseParameters.getConnectionTracking() == null ? false : databaseParameters.getConnectionTracking();
		log.debug("D16053 : DataBase Encoding is " + databaseEncoding);
		try {
			// A failure is only logged, so construction goes on with oDriver still null.
			oDriver = (Driver) Class.forName(driver).newInstance();
			DriverManager.registerDriver(oDriver);
		} catch (Exception e) {
			log.error("E16060 : Can't register JDBC driver" + e.getMessage(), e);
		}

		// In commons-pool order: no factory yet, maxConnections active, block up to 10000 ms when
		// exhausted, 20 idle, validate on borrow but not on return, and every 30000 ms test 3 idle
		// connections, evicting those idle over 50000 ms.
		connectionPool = new GenericObjectPool(null, this.maxConnections, (byte) 1, 10000L, 20, true, false, 30000L, 3, 50000L, true);
		// FIFO order spreads borrowing across idle connections instead of reusing the most recent
		// one.
		connectionPool.setLifo(false);

		Properties properties = new Properties();
		properties.setProperty("user", this.user);
		properties.setProperty("password", password);
		properties.setProperty("prepStmtCacheSqlLimit", "50");
		properties.setProperty("prepStmtCacheSize", "512");
		properties.setProperty("useUnbufferedInput", "false");
		properties.setProperty("useUnicode", "true");

		properties.setProperty("useSSL", "false");

		// Slow-query diagnostics in the driver are turned on only when this class logs at trace
		// level.
		if (log.isTraceEnabled()) {
			properties.setProperty("queryTimeoutKillsConnection", "true");
			properties.setProperty("useUsageAdvisor", "true");
			properties.setProperty("slowQueryThresholdMillis", "50");
			properties.setProperty("explainSlowQueries", "true");
			properties.setProperty("logSlowQueries", "true");
		}

		// A blank setting leaves the driver's default encoding.
		if ((databaseEncoding != null) && (!databaseEncoding.trim().equalsIgnoreCase(""))) {
			properties.setProperty("characterEncoding", databaseEncoding);
		}

		ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(url, properties);
		// Kept only for its side effect: the constructor installs itself as connectionPool's
		// factory, filling the null passed above.
		new PoolableConnectionFactory(connectionFactory, connectionPool, null, null, false, true, -1, null);
		conPool = new PoolingDataSource(connectionPool);

		// Each failed test query sleeps 16000 ms. The counter reaches 60 after 60 sleeps, so the
		// 61st failure, about 16 minutes in, exits the process.
		int maxconnectRetryCounter = 60;
		int maxconnectTryTimeout = 16000;
		int numberOfAttempts = 0;
		int retryInterval = maxconnectTryTimeout;

		// Wait until the database answers; exit the process once the retries are used up.
		do {
			Connection con = null;
			Statement stmt = null;
			ResultSet rs = null;
			try {
				con = conPool.getConnection();
				stmt = con.createStatement();
				rs = stmt.executeQuery("SELECT NOW()");
				break;
			} catch (SQLException e) {
				if (numberOfAttempts == maxconnectRetryCounter) {
					log.error("E16058 : Exiting from PricerServer, could not connect to database!", e);
					System.exit(1);
				}
				log.warn("W37029 : Could not connect to database ({}), will keep trying...", url, e);
				numberOfAttempts++;
				try {
					Thread.sleep(retryInterval);
				} catch (InterruptedException e1) {
					log.warn("W37030 : Got a Interrupt during sleep!", e1);
				}
			} finally {
				// Each close has its own try, so one failure doesn't skip the rest; closing the
				// connection returns it to the pool.
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException se) {
						log.error("E16750 : Failed to close ResultSet: " + se.getMessage(), se);
					}
				}
				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException se) {
						log.error("E16751 : Failed to close Statement: " + se.getMessage(), se);
					}
				}
				if (con != null) {
					try {
						con.close();
					} catch (SQLException se) {
						log.error("E16752 : Failed to close Connection: " + se.getMessage(), se);
					}
				}
			}
		} while (true);
	}

	/**
	 * Closing a pooled connection returns it to the pool; null is ignored and failures are only
	 * logged.
	 */
	public void freeConnection(final Connection con) {
		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {
				log.error("E16744 : Unable to return connection to pool.");
			}
		}
	}

	public Connection getConnection() throws SQLException {
		try {
			Connection con = conPool.getConnection();
			log.trace("T16748 : dbpool getConnection: NumActive: {}, NumIdle: {}", connectionPool::getNumActive, connectionPool::getNumIdle);
			boolean useTracking = connectionTracking;
			// Integer percentage: with 20 max and 17 active, 1700 / 20 = 85 turns tracking on,
			// while 16 active gives exactly 80 and does not.
			if (((connectionPool.getNumActive() * 100) / connectionPool.getMaxActive()) > 80) {
				useTracking = true;
			}
			return useTracking ? new DBConnection(con) : con;
		} catch (SQLException e) {
			log.error("E16745 : Unable to get connection from pool: " + e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * The steps run in order inside one try, so a failure stops the later ones and is logged
	 * without its cause.
	 */
	public synchronized void closePool() {
		try {
			connectionPool.close();
			connectionPool.clear();
			DriverManager.deregisterDriver(oDriver);
		} catch (Exception e) {
			log.error("E16746 : Unable to close connection pool.");
		}
	}

	public synchronized void deRegisterJDBCDriver() {
		try {
			DriverManager.deregisterDriver(oDriver);
		} catch (SQLException e) {
			log.debug("D16115 : Exception in DBConnectionPool deRegisterJDBCDriver method ", e);
		}
	}

	public boolean isConnectionTracking() {
		return connectionTracking;
	}
}
