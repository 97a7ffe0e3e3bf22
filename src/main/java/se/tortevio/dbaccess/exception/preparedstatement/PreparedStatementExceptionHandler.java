/*
 * Rebuilds a failed prepared statement for the retry loop in AbstractExceptionHandler.
 * getExecutableStatement prepares the stored sql again on the connection the IConnection now
 * holds, and when parameters were given through setQueryParameters it binds them again before the
 * subclass runs the statement. The sql comes from the constructor, so every subclass has it before
 * handleException is called.
 */
package se.tortevio.dbaccess.exception.preparedstatement;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.PreparedStatementData;
import se.tortevio.dbaccess.exception.AbstractExceptionHandler;

public abstract class PreparedStatementExceptionHandler extends AbstractExceptionHandler<PreparedStatement, Object> {
	private static final Logger log = LogManager.getLogger(PreparedStatementExceptionHandler.class);
	
	/**
	 * Stays null until setQueryParameters is called; while null, the re-prepared statement is
	 * returned with no parameters bound.
	 */
	private Vector<PreparedStatementData> queryParameters;
	
	public PreparedStatementExceptionHandler(PreparedStatement stmt,
			IConnection connection, int numberOfRetries, String sql) {
		super(stmt, connection, numberOfRetries);
		this.sql = sql;
	}
	
	public PreparedStatementExceptionHandler(PreparedStatement stmt,
			IConnection connection, int numberOfRetries, String sql,
			int resultSetType, int resultSetConcurrency) {
		super(stmt, connection, numberOfRetries, resultSetType, resultSetConcurrency);
		this.sql = sql;
	}

	@Override
	protected PreparedStatement getExecutableStatement() throws SQLException {
		PreparedStatement preparedStatement;
		// Both values must be non-negative to use the typed overload; either one left at -1 falls
		// back to plain prepareStatement(sql).
		if(resultSetType >= 0 && resultSetConcurrency >= 0) {
			preparedStatement = connection.getConnection().prepareStatement(sql, resultSetType, resultSetConcurrency);
		} else {
			preparedStatement = connection.getConnection().prepareStatement(sql);
		}
		if(queryParameters != null) {
			preparedStatement = addParameterValues(preparedStatement);
		}
		log.debug("D16079 : Statement after making new connection in Prepared Statement: {}", preparedStatement.toString());
		return preparedStatement;
	}

	// Re-binds the stored parameters by their type code
	private PreparedStatement addParameterValues(PreparedStatement preparedStatement) throws NumberFormatException, SQLException {
		// Each entry's type code selects the setter and the cast for its value at that entry's
		// position. A value whose class does not match its code throws ClassCastException, and a
		// code with no case leaves that position unbound without error.
		for(PreparedStatementData data : queryParameters) {
			switch(data.getType()) {
			case 12:
				preparedStatement.setBytes(data.getPosition(), (byte[])data.getValue());
				break;
			case 4:
				preparedStatement.setDate(data.getPosition(), (Date)data.getValue());
				break;
			case 1:
				preparedStatement.setInt(data.getPosition(), (Integer)data.getValue());
				break;
			case 5:
				preparedStatement.setLong(data.getPosition(), (Long)data.getValue());
				break;
			case 10:
				// Binds SQL NULL with Types.NULL and ignores the stored value.
				preparedStatement.setNull(data.getPosition(), Types.NULL);
				break;
			case 2:
				preparedStatement.setString(data.getPosition(), (String)data.getValue());
				break;
			case 9:
				preparedStatement.setTimestamp(data.getPosition(), (Timestamp)data.getValue());
				break;
			case 6:
				preparedStatement.setShort(data.getPosition(), (Short)data.getValue());
				break;
			case 7:
				preparedStatement.setFloat(data.getPosition(), (Float)data.getValue());
				break;
			case 8:
				preparedStatement.setBoolean(data.getPosition(), (Boolean)data.getValue());
				break;
			case 3:
				preparedStatement.setByte(data.getPosition(), (Byte)data.getValue());
				break;
			case 13:
				preparedStatement.setObject(data.getPosition(), data.getValue());
				break;
			}
		}
		return preparedStatement;
	}
	
	public void setQueryParameters(Vector<PreparedStatementData> data) {
		queryParameters = data;
	}
}
