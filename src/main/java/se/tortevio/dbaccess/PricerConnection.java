/*
 * Holds the current connection for IConnection users and forwards transaction calls to it.
 * freeConnection and close both end the hold by setting the field to null. After that, the
 * forwarding methods throw NullPointerException until setConnection installs another connection.
 * The alive flag is only stored and returned here.
 */
package se.tortevio.dbaccess;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * IConnection over a connection from DBConnectionManager. The exception handlers may swap in a new
 * connection after a failure; they then mark this wrapper alive, which makes statements built on
 * the old connection fail with ConnectionChangedException and be rebuilt.
 */
public class PricerConnection implements IConnection {
	private static final Logger log = LogManager.getLogger(PricerConnection.class);

	private Connection con;
	/**
	 * Starts false; setAlive is the only method here that changes it.
	 */
	private boolean alive = false;

	public PricerConnection(Connection con) {
		this.con = con;
	}

	@Override
	public Connection getConnection() {
		return con;
	}

	/**
	 * Hands the connection back to DBConnectionManager. False when there is none to hand back.
	 */
	@Override
	public boolean freeConnection() {
		// A second call finds null and returns false, so the connection is handed back only once.
		if (con == null) {
			return false;
		}
		// Handed back through the manager rather than closed here; after close this method returns
		// false, because close also clears the field.
		DBConnectionManager.getSingleton().freeConnection(con);
		con = null;
		return true;
	}

	@Override
	public void setConnection(Connection con) {
		// Replaces the field without freeing or closing the old connection, so the old one drops
		// out of this wrapper unless it was freed first.
		this.con = con;
	}

	@Override
	public void setAutoCommit(boolean b) throws SQLException {
		// Like the other forwarders, throws NullPointerException once freeConnection or close has
		// cleared the connection.
		con.setAutoCommit(b);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return con.getAutoCommit();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return con.getMetaData();
	}

	@Override
	public void commit() throws SQLException {
		con.commit();
	}

	@Override
	public void rollback() throws SQLException {
		con.rollback();
	}

	@Override
	public void setAlive(boolean alive) {
		this.alive = alive;
	}

	@Override
	public boolean isAlive() {
		return alive;
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		return con.setSavepoint(name);
	}

	@Override
	public void rollback(Savepoint saveobj) throws SQLException {
		con.rollback(saveobj);
	}

	/**
	 * Closing a pooled connection returns it to the pool. A second close does nothing.
	 */
	@Override
	public void close() throws SQLException {
		if (con != null) {
			con.close();
			con = null;
		}
	}

	/**
	 * True when the connection has a database selected; those from
	 * DBConnectionManager.getConnectionwithoutDB have none.
	 */
	@Override
	public boolean isConnectionWithDatabase() {
		try {
			// A null connection counts as having no database instead of throwing.
			String catalog = con == null ? null : con.getCatalog();
			// An empty catalog name also counts as no database; a failure to read it is logged and
			// likewise gives false.
			return catalog != null && !catalog.isEmpty();
		} catch (SQLException e) {
			log.debug("D16764 : Could not read the database of connection {}", con, e);
			return false;
		}
	}
}
