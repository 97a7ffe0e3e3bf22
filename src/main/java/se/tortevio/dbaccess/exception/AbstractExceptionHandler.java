/*
 * Recovers from a failed JDBC call by classifying the SQLException and, for connection or lock
 * failures, rebuilding the statement and running it again. handleException is the entry point:
 * determineFailureType picks a FailureType, makeNewConnectionIfRetryable puts a fresh pooled
 * connection into the shared IConnection, and the subclass hooks getExecutableStatement and
 * execute build and run the statement. The stmt field is replaced on each attempt, so later
 * attempts and log lines use the newest statement.
 */
package se.tortevio.dbaccess.exception;

import com.mysql.jdbc.exceptions.jdbc4.MySQLTransactionRollbackException;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.dbaccess.ConnectionChangedException;
import se.tortevio.dbaccess.DBConnectionManager;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.exception.statement.StatementExceptionHandler;

public abstract class AbstractExceptionHandler<S extends Statement, R> {
	private static final Logger log = LogManager.getLogger(AbstractExceptionHandler.class);
	
	protected S stmt;
	protected String sql;
	protected IConnection connection;
	/**
	 * -1 means no result set type or concurrency was given; subclasses need both to be >= 0 before
	 * they use the typed create or prepare overload.
	 */
	protected int resultSetType = -1;
	protected int resultSetConcurrency = -1;
	protected int numberOfRetries;
	
	public AbstractExceptionHandler(S stmt, IConnection connection,
			int numberOfRetries) {
		this.stmt = stmt;
		this.connection = connection;
		this.numberOfRetries = numberOfRetries;
	}
	
	public AbstractExceptionHandler(S stmt, IConnection connection,
			int numberOfRetries, int resultSetType, int resultSetConcurrency) {
		this.stmt = stmt;
		this.connection = connection;
		this.numberOfRetries = numberOfRetries;
		this.resultSetType = resultSetType;
		this.resultSetConcurrency = resultSetConcurrency;
	}

	/**
	 * Checks run in order and the first match wins: message text, then ConnectionChangedException,
	 * then lock errors, then the stack trace. For example, a ConnectionChangedException whose
	 * message mentions a communication link failure is classed COMM_FAILURE.
	 */
	protected FailureType determineFailureType(SQLException e) {
		String errorMessage = e.getMessage();				       
		if(errorMessage != null
				&& (errorMessage.toUpperCase().contains("COMMUNICATION LINK FAILURE")
				|| errorMessage.toUpperCase().contains("CONNECTION.CLOSE"))) {
		   return FailureType.COMM_FAILURE;
		} 
		if(e instanceof ConnectionChangedException) {
		    return FailureType.CONNECTION_CHANGED;
		}
        if(    (e instanceof MySQLTransactionRollbackException && (e.getMessage().contains("Deadlock found") || e.getMessage().contains("Lock wait timeout exceeded")))
            || (e instanceof BatchUpdateException && e.getMessage().contains(" Lock wait timeout exceeded"))
          ) {
           return FailureType.DEADLOCK;
        }
		// Connection-setup frames in the trace mark a failure to reach the server even when the
		// message does not say so.
		for (StackTraceElement ste : e.getStackTrace()) {
			if(ste != null && (ste.toString().contains("socketConnect") || ste.toString().contains("createNewIO"))) {
				return FailureType.COMM_FAILURE;
			}
		}
		return FailureType.SQL_FAILURE;
	}

    public R handleException(SQLException e) throws SQLException{
        R returnVal = null;
        boolean ok = false;
        FailureType type = determineFailureType(e);
        // Plain SQL errors are rethrown unchanged, before any logging or retry.
        if(type.isSqlFailure()) {
            throw e;
        }
        log.error("E16074 : Exception has occurred in execute of {} {}", getStatementTypeForLogging(), stmt.toString());
        // Attempts run from 1 to numberOfRetries; with 0 or less none run and the process exits
        // below. With 3: attempt 1 fails to reconnect and is skipped, attempt 2 reconnects but
        // execute throws a communication failure, and attempt 3 runs again.
        for(int i = 1; i <= numberOfRetries; i++) {
            log.error("E16075 : Trying to recreate connection, attempt number {} {}", i, stmt.toString());
            if(makeNewConnectionIfRetryable(type)) {
                try{
                    stmt = getExecutableStatement();
                    returnVal = execute();
                    log.debug("D16076 : Statement successfully executed for {} after connection failure: {}", getStatementTypeForLogging(), stmt.toString());
                    ok = true;
                    break;
                } catch(SQLException e2) {
                    // The new failure is reclassified so the next attempt follows it; a plain SQL
                    // error stops retrying at once.
                    type = determineFailureType(e2);
                    if(type.isSqlFailure()) {
                        throw e2;
                    }
                }
            }
        }
        // Reached when every attempt was skipped or failed without a plain SQL error; the JVM is
        // then terminated with status 0 rather than throwing.
        if(!ok) {
            log.error("E16077 : Fatal Error occurred in database connection in execution of {}: {}", getStatementTypeForLogging(), stmt.toString());
            log.error("E16078 : Pricer Server is going to shut down");
            System.exit(0);
        }
        return returnVal;
    }
    
    private String getStatementTypeForLogging() {
        return (this instanceof StatementExceptionHandler) ? "statement" : "prepared statement";
    }
	
	/**
	 * CONNECTION_CHANGED is not retryable, so this returns true without reconnecting and the
	 * statement is rebuilt on the connection already held.
	 */
	protected boolean makeNewConnectionIfRetryable(FailureType type) {
		if(type.isRetryable()) {
			Connection newConn = sleepAndMakeNewConnection();
			if(newConn == null) {
				return false;
			}
			connection.setConnection(newConn);
			connection.setAlive(true);
		}
		return true;
	}

	/**
	 * Waits 500 ms, releases the current connection and takes a new one from the
	 * DBConnectionManager singleton; any exception, including interruption of the sleep, yields
	 * null and the caller skips that attempt.
	 */
	private Connection sleepAndMakeNewConnection() {
		try {
			Thread.sleep(500);
			connection.freeConnection();
			Connection c = DBConnectionManager.getSingleton().getConnection();
			log.debug("D16090 : New connection made");
			return c;
		} catch (Exception e) {
			return null;
		}
	}
	
	protected abstract R execute() throws SQLException;
	
	protected enum FailureType {
		SQL_FAILURE, 
		CONNECTION_CHANGED, 
		COMM_FAILURE,
		DEADLOCK;
		
		public boolean isRetryable() {
			return this == FailureType.COMM_FAILURE || this == FailureType.DEADLOCK;
		}

		public boolean isSqlFailure() {
			return this == FailureType.SQL_FAILURE;
		}
	}

	protected abstract S getExecutableStatement() throws SQLException;

	public void setSql(String sql) {
		this.sql = sql;
	}
}
