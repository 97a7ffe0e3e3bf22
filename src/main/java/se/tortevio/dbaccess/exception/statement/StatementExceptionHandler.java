/*
 * Rebuilds a plain Statement after a reconnect: getExecutableStatement creates a new statement on
 * the connection the IConnection now holds, and uses the typed overload only when both result set
 * settings were given. The constructors do not set sql, so setSql must be called before
 * handleException, because the subclasses pass sql to each execute call.
 */
package se.tortevio.dbaccess.exception.statement;

import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.exception.AbstractExceptionHandler;

public abstract class StatementExceptionHandler extends AbstractExceptionHandler<Statement, Object> {
	private static final Logger log = LogManager.getLogger(StatementExceptionHandler.class);

	public StatementExceptionHandler(Statement stmt, IConnection connection, int numberOfRetries) {
		super(stmt, connection, numberOfRetries);
	}

	public StatementExceptionHandler(Statement stmt, IConnection connection, int numberOfRetries, 
							int resultSetType, int resultSetConcurrency) {
		super(stmt, connection, numberOfRetries, resultSetType, resultSetConcurrency);
	}
	
	@Override
	protected Statement getExecutableStatement() throws SQLException {
		Statement statement;
		// Either value left at -1 gives the default createStatement().
		if(resultSetType >= 0 && resultSetConcurrency >= 0) {
			statement = connection.getConnection().createStatement(resultSetType, resultSetConcurrency);
		} else {
			statement = connection.getConnection().createStatement();
		}
		log.debug("D16107 : Statement after making new connection in Statement: {}", statement.toString());
		return statement;
	}
	
}
