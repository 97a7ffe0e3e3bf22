/*
 * Lets Hibernate draw and release JDBC connections through the DBConnectionManager singleton, the
 * same source DBFactory uses, instead of a pool of its own. Aggressive release is reported as
 * unsupported.
 */
package se.tortevio.dbaccess;

import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.service.UnknownUnwrapTypeException;

public class PricerConnectionProvider implements ConnectionProvider {

	DBConnectionManager dbcm = DBConnectionManager.getSingleton();

	public Connection getConnection() throws SQLException {
		return dbcm.getConnection();
	}

	public void closeConnection(Connection conn) throws SQLException {
		dbcm.freeConnection(conn);
	}

	@Override
	public boolean supportsAggressiveRelease() {
		return false;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean isUnwrappableAs(Class clazz) {
		// Accepts the same classes that unwrap does, and unwrap throws UnknownUnwrapTypeException
		// for anything else.
		return ConnectionProvider.class.equals(clazz) || PricerConnectionProvider.class.isAssignableFrom(clazz);
	}

	@SuppressWarnings("unchecked")
	public <T> T unwrap(Class<T> clazz) {
		if (ConnectionProvider.class.equals(clazz) || PricerConnectionProvider.class.isAssignableFrom(clazz)) {
			return (T) this;
		} else {
			throw new UnknownUnwrapTypeException(clazz);
		}
	}

}
