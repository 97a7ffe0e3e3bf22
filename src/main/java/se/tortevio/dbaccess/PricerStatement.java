/*
 * Wraps a JDBC Statement so that failures of execute, executeQuery and executeUpdate with a SQL
 * string are passed to one exception handler per method. The constructor builds the handlers with
 * the driver statement, the connection and a retry count, but without any SQL. Each execute method
 * hands its SQL to its handler with setSql only after catching a SQLException, then returns the
 * handler's result cast to its own type. The remaining methods forward directly to the driver
 * statement.
 */
package se.tortevio.dbaccess;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import se.tortevio.dbaccess.exception.statement.StatementExecuteExceptionHandler;
import se.tortevio.dbaccess.exception.statement.StatementExecuteQueryExceptionHandler;
import se.tortevio.dbaccess.exception.statement.StatementExecuteUpdateExceptionHandler;

/**
 * Gives a Pricer statement.
 * Is supposed to be a wrapper class for java.sql.Statements.
 * Main purpose is to add advanced exception handling.
 */
public class PricerStatement implements IStatement
{
    private Statement stmt;
    private IConnection connection;
    /**
     * Zero unless the four-argument constructor or the setter sets it; the result-set type is not
     * stored here and getResultSetType asks the driver instead.
     */
    private int resultSetConcurrency;
    private StatementExecuteExceptionHandler executeExceptionHandler;
    private StatementExecuteQueryExceptionHandler executeQueryExceptionHandler;
    private StatementExecuteUpdateExceptionHandler executeUpdateExceptionHandler;

    public PricerStatement(Statement stmt, IConnection connection)
    {
        this.stmt = stmt;
        this.connection = connection;
        // Read once from the config singleton at construction; the handlers keep this value.
        int numRetryConnLost = DBConfigController.getSingleton().getNumRetryConnLost();
        executeExceptionHandler = new StatementExecuteExceptionHandler(stmt, connection, numRetryConnLost);
        executeQueryExceptionHandler = new StatementExecuteQueryExceptionHandler(stmt, connection, numRetryConnLost);
        executeUpdateExceptionHandler = new StatementExecuteUpdateExceptionHandler(stmt, connection, numRetryConnLost);

    }

    public PricerStatement(Statement stmt, IConnection connection, int resultSetType, int resultSetConcurrency)
    {
        this.stmt = stmt;
        this.connection = connection;
        this.resultSetConcurrency = resultSetConcurrency;

        int numRetryConnLost = DBConfigController.getSingleton().getNumRetryConnLost();

        // resultSetType is only given to the handlers; this class keeps no copy of it.
        executeExceptionHandler = new StatementExecuteExceptionHandler(this.stmt, this.connection, numRetryConnLost, resultSetType, resultSetConcurrency);
        executeQueryExceptionHandler = new StatementExecuteQueryExceptionHandler(this.stmt, this.connection, numRetryConnLost, resultSetType, resultSetConcurrency);
        executeUpdateExceptionHandler = new StatementExecuteUpdateExceptionHandler(this.stmt, this.connection, numRetryConnLost, resultSetType, resultSetConcurrency);
    }

    public boolean execute(String sql) throws SQLException
    {
        try
        {
            // With a null connection the check is skipped and the SQL runs directly on the driver.
            if (connection != null && connection.isAlive())
            {
                throw new ConnectionChangedException();
            }
            else
            {
                return stmt.execute(sql);
            }
        }
        catch (SQLException e)
        {
            // The SQL is set on each failure because every call shares the same handler and the
            // handlers were built without any SQL.
            executeExceptionHandler.setSql(sql);
            return (Boolean) executeExceptionHandler.handleException(e);
        }
    }

    public ResultSet executeQuery(String sql) throws SQLException
    {
        try
        {
            if (connection != null && connection.isAlive())
            {
                throw new ConnectionChangedException();
            }
            else
            {
                return stmt.executeQuery(sql);
            }
        }
        catch (SQLException e)
        {
            executeQueryExceptionHandler.setSql(sql);
            // The cast requires the handler to return a ResultSet or null.
            return (ResultSet) executeQueryExceptionHandler.handleException(e);
        }
    }

    public int executeUpdate(String sql) throws SQLException
    {
        try
        {
            if (connection != null && connection.isAlive())
            {
                throw new ConnectionChangedException();
            }
            else
            {
                return stmt.executeUpdate(sql);
            }
        }
        catch (SQLException e)
        {
            executeUpdateExceptionHandler.setSql(sql);
            // Unboxed to int, so the handler must return a non-null Integer.
            return (Integer) executeUpdateExceptionHandler.handleException(e);
        }
    }

    public void close() throws SQLException
    {
        // There is no null check here, so close expects stmt to still be set.
        stmt.close();
        stmt = null;
        connection = null;

    }

    public void cancel() throws SQLException
    {
        stmt.cancel();
    }

    public void setCursorName(String name) throws SQLException
    {
        stmt.setCursorName(name);
    }

    public ResultSet getResultSet() throws SQLException
    {
        return stmt.getResultSet();
    }

    public int getUpdateCount() throws SQLException
    {
        return stmt.getUpdateCount();
    }

    public void setFetchSize(int rows) throws SQLException
    {
        stmt.setFetchSize(rows);
    }

    public int getFetchSize() throws SQLException
    {
        return stmt.getFetchSize();
    }

    public int getResultSetType() throws SQLException
    {
        return stmt.getResultSetType();
    }

    public void addBatch(String sql) throws SQLException
    {
        stmt.addBatch(sql);
    }

    public void clearBatch() throws SQLException
    {
        stmt.clearBatch();
    }

    public int[] executeBatch() throws SQLException
    {
        // Batch execution goes straight to the driver with no exception handler.
        return stmt.executeBatch();
    }

    public Connection getConnection() throws SQLException
    {
        return stmt.getConnection();
    }

    public int getResultSetConcurrency()
    {
        // Reflects only this field; changing it does not update the handlers built with the
        // original value.
        return resultSetConcurrency;
    }

    public void setResultSetConcurrency(int resultSetConcurrency)
    {
        this.resultSetConcurrency = resultSetConcurrency;
    }
}
