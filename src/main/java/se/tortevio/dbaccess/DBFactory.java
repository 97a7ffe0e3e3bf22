package se.tortevio.dbaccess;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Provides DB access methods: creates statements and connections. Connections are taken from and returned to the pool managed by
 * DBConnectionManager.
 */

@Service("IDBFactory")
public class DBFactory implements IDBFactory {

	private static final Logger log = LogManager.getLogger(DBFactory.class);

	/**
	 * Created by Spring as the IDBFactory service. The private constructor keeps other code from
	 * making instances.
	 */
	private DBFactory() {
		// Do nothing
	}

	/**
	 * connObj must hold an open connection, and the wrapper keeps both connObj and the SQL text.
	 */
	public IPreparedStatement createPreparedStatement(String sqlString, IConnection connObj) throws SQLException {
		return new PricerPreparedStatement(connObj.getConnection().prepareStatement(sqlString), connObj, sqlString);
	}

	public IStatement createStatement(IConnection connObj) throws SQLException {
		return new PricerStatement(connObj.getConnection().createStatement(), connObj);
	}

	public IStatement createStatement(IConnection connObj, int resultSetType, int resultSetConcurrency) throws SQLException {
		return new PricerStatement(connObj.getConnection().createStatement(resultSetType, resultSetConcurrency), connObj, resultSetType,
				resultSetConcurrency);
	}

	public IPreparedStatement createPreparedStatement(String sqlString, IConnection connObj, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		return new PricerPreparedStatement(connObj.getConnection().prepareStatement(sqlString, resultSetType, resultSetConcurrency), connObj,
				sqlString, resultSetType, resultSetConcurrency);
	}

	/**
	 * This method is used to get Connection from DBConnectionManager class
	 * 
	 * @return Connection wrapped in IConnection
	 */
	public IConnection createConnection() throws SQLException {

		// The caller owns the wrapped connection and must release it through freeConnection.
		Connection con = DBConnectionManager.getSingleton().getConnection();

		return new PricerConnection(con);
	}

	/**
	 * This method is used to return a Connection to the pool
	 * 
	 * @param connObj
	 *            the connection wrapped in IConnection
	 */

	public boolean freeConnection(IConnection connObj) {
		// A null connObj returns false without touching the pool.
		boolean retval = false;
		if (null != connObj) {
			retval = connObj.freeConnection();
		}
		return retval;
	}

	/**
	 * Method to get all pricer table names
	 * 
	 * @return the table names in upper case
	 * @throws SQLException
	 *             if the metadata cannot be read
	 */
	public List<String> getAllPricerTableNames() throws SQLException {
		List<String> retvalue = new ArrayList<String>();
		Connection con = null;
		ResultSet rs = null;
		try {
			con = DBConnectionManager.getSingleton().getConnection();
			DatabaseMetaData dbmeta = con.getMetaData();
			// Null catalog and schema with "%" match every table visible to the connection, and
			// views and other types are left out. Names are upper-cased.
			rs = dbmeta.getTables(null, null, "%", new String[] { "TABLE" });
			while (rs.next()) {
				retvalue.add(rs.getString("TABLE_NAME").toUpperCase());
			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException sqle) {
				log.error("E16724 : Error while closing connection/result set in DBFactory getAllPricerTableNames ", sqle);
			}
			// Runs also when reading fails, so the raw connection goes back to the manager.
			DBConnectionManager.getSingleton().freeConnection(con);
		}
		return retvalue;
	}
}
