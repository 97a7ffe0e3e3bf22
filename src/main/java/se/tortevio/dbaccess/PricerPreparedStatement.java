/*
 * Wraps a JDBC PreparedStatement so that failures of its parameterless execute, executeQuery and
 * executeUpdate go to a dedicated exception handler for each method, not straight to the caller.
 * Each setter that records a value binds it on the driver statement. It also appends the index, a
 * type code and the value to queryParameters, a list that the handlers also receive. On a
 * SQLException, each of these execute methods first hands that list to its handler and then
 * returns whatever the handler produces, cast to the method's own result type. Most other methods,
 * including the SQL-string overloads and the batch calls, delegate straight to the driver
 * statement with no handling.
 */
package se.tortevio.dbaccess;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Vector;

import se.tortevio.dbaccess.exception.preparedstatement.PreparedStatementExecuteExceptionHandler;
import se.tortevio.dbaccess.exception.preparedstatement.PreparedStatementExecuteQueryExceptionHandler;
import se.tortevio.dbaccess.exception.preparedstatement.PreparedStatementExecuteUpdateExceptionHandler;

/**
 * A pricer preparedStatement with advanced exception handling
 * 
 * 
 */
public class PricerPreparedStatement implements IPreparedStatement
{
    /**
     * Driver statement that every call is forwarded to; close sets it to null, so the wrapper is
     * not meant to be used after closing.
     */
    private PreparedStatement stmt;
    private IConnection connection;
    /**
     * -1 means no type was given; only the five-argument constructor or setResultSetType changes
     * it, and the same holds for resultSetConcurrency below.
     */
    private int resultSetType = -1;
    private int resultSetConcurrency = -1;
    /**
     * Bound parameters in call order; entries are only appended, never replaced, so binding index
     * 1 twice leaves two entries for it.
     */
    private Vector<PreparedStatementData> queryParameters = new Vector<PreparedStatementData>();
    /**
     * One handler per execute variant, each built once in the constructor with the driver
     * statement, the connection, the retry count and the SQL.
     */
    private PreparedStatementExecuteExceptionHandler executeExceptionHandler;
    private PreparedStatementExecuteQueryExceptionHandler executeQueryExceptionHandler;
    private PreparedStatementExecuteUpdateExceptionHandler executeUpdateExceptionHandler;

    public PricerPreparedStatement(PreparedStatement stmt, IConnection connection, String sql)
    {
        this.stmt = stmt;
        this.connection = connection;
        // The retry count is read from the config singleton once, at construction, and handed to
        // the handlers as a plain int.
        int numRetryConnLost = DBConfigController.getSingleton().getNumRetryConnLost();
        // These handlers get no queryParameters here, so the list reaches them only through
        // setQueryParameters in the catch blocks.
        executeExceptionHandler = new PreparedStatementExecuteExceptionHandler(stmt, connection, numRetryConnLost, sql);
        executeQueryExceptionHandler = new PreparedStatementExecuteQueryExceptionHandler(stmt, connection, numRetryConnLost, sql);
        executeUpdateExceptionHandler = new PreparedStatementExecuteUpdateExceptionHandler(stmt, connection, numRetryConnLost, sql);
    }

    public PricerPreparedStatement(PreparedStatement stmt, IConnection connection, String sql, int resultSetType, int resultSetConcurrency)
    {
        this.stmt = stmt;
        this.connection = connection;
        this.resultSetConcurrency = resultSetConcurrency;
        this.resultSetType = resultSetType;
        int numRetryConnLost = DBConfigController.getSingleton().getNumRetryConnLost();

        // Here the list is passed at construction as well, with the result-set type and
        // concurrency as plain ints; later calls to setResultSetType or setResultSetConcurrency
        // change only this object's fields, not the values the handlers were given.
        executeExceptionHandler = new PreparedStatementExecuteExceptionHandler(stmt, this.connection, numRetryConnLost, resultSetType, resultSetConcurrency, sql,
                queryParameters);
        executeQueryExceptionHandler = new PreparedStatementExecuteQueryExceptionHandler(stmt, this.connection, numRetryConnLost, resultSetType, resultSetConcurrency,
                sql, queryParameters);
        executeUpdateExceptionHandler = new PreparedStatementExecuteUpdateExceptionHandler(stmt, this.connection, numRetryConnLost, resultSetType, resultSetConcurrency,
                sql, queryParameters);
    }

    public boolean execute() throws SQLException
    {
        try
        {
            if (connection.isAlive())
            {
                throw new ConnectionChangedException();
            }
            else
            {
                return stmt.execute();
            }
        }
        catch (SQLException e)
        {
            // Set before handling so the handler sees every parameter recorded so far, whichever
            // constructor built this wrapper.
            executeExceptionHandler.setQueryParameters(queryParameters);
            // The handler returns an Object; the cast requires a Boolean, and a null result would
            // throw when unboxed for the boolean return.
            return (Boolean) executeExceptionHandler.handleException(e);
        }
    }

    public boolean execute(String sql) throws SQLException
    {
        // Runs the given SQL directly on the driver, outside any exception handler.
        return stmt.execute(sql);
    }

    public ResultSet executeQuery() throws SQLException
    {
        try
        {
            if (connection.isAlive())
            {
                throw new ConnectionChangedException();
            }
            else
            {
                return stmt.executeQuery();
            }
        }
        catch (SQLException e)
        {
            executeQueryExceptionHandler.setQueryParameters(queryParameters);
            // The cast requires the handler to return a ResultSet or null.
            return (ResultSet) executeQueryExceptionHandler.handleException(e);
        }
    }

    public int executeUpdate() throws SQLException
    {
        try
        {
            if (connection.isAlive())
            {
                throw new ConnectionChangedException();
            }
            else
            {
                return stmt.executeUpdate();
            }
        }
        catch (SQLException e)
        {
            executeUpdateExceptionHandler.setQueryParameters(queryParameters);
            // Cast to Integer and then unboxed to int, so the handler must return a non-null
            // Integer.
            return (Integer) executeUpdateExceptionHandler.handleException(e);
        }
    }

    public ResultSet getGeneratedKeys() throws SQLException
    {
        return stmt.getGeneratedKeys();
    }

    public void setByte(int parameterIndex, byte arg1) throws SQLException
    {
        stmt.setByte(parameterIndex, arg1);
        // Byte values are recorded with type code 3; each recording setter uses its own fixed
        // code, e.g. 1 for int, 2 for String, 4 for Date, 9 for Timestamp.
        queryParameters.add(new PreparedStatementData(parameterIndex, 3, Byte.valueOf(arg1)));
    }

    public void setShort(int parameterIndex, short arg1) throws SQLException
    {
        stmt.setShort(parameterIndex, arg1);
        queryParameters.add(new PreparedStatementData(parameterIndex, 6, Short.valueOf(arg1)));
    }

    public void setInt(int parameterIndex, int arg1) throws SQLException
    {
        stmt.setInt(parameterIndex, arg1);
        queryParameters.add(new PreparedStatementData(parameterIndex, 1, Integer.valueOf(arg1)));

    }

    public void setLong(int parameterIndex, long arg1) throws SQLException
    {
        stmt.setLong(parameterIndex, arg1);
        queryParameters.add(new PreparedStatementData(parameterIndex, 5, Long.valueOf(arg1)));
    }

    public void setFloat(int parameterIndex, float arg1) throws SQLException
    {
        stmt.setFloat(parameterIndex, arg1);
        queryParameters.add(new PreparedStatementData(parameterIndex, 7, Float.valueOf(arg1)));
    }

    public void setString(int parameterIndex, String arg1) throws SQLException
    {
        stmt.setString(parameterIndex, arg1);
        queryParameters.add(new PreparedStatementData(parameterIndex, 2, arg1));
    }

    public void setDate(int parameterIndex, Date arg1) throws SQLException
    {
        stmt.setDate(parameterIndex, arg1);
        queryParameters.add(new PreparedStatementData(parameterIndex, 4, arg1));
    }

    public void addBatch() throws SQLException
    {
        stmt.addBatch();
    }

    public ResultSetMetaData getMetaData() throws SQLException
    {
        return stmt.getMetaData();
    }

    /**
     * The Calendar overloads bind on the driver only and add nothing to queryParameters, so the
     * handlers do not see these values.
     */
    public void setDate(int parameterIndex, Date arg1, Calendar calendar) throws SQLException
    {
        stmt.setDate(parameterIndex, arg1, calendar);
    }

    public void setTime(int parameterIndex, Time arg1, Calendar calendar) throws SQLException
    {
        stmt.setTime(parameterIndex, arg1, calendar);
    }

    public void setTimestamp(int parameterIndex, Timestamp arg1, Calendar calendar) throws SQLException
    {
        stmt.setTimestamp(parameterIndex, arg1, calendar);
    }

    /**
     * Like the Calendar setters, this setNull with a type name is not recorded in queryParameters.
     */
    public void setNull(int parameterIndex, int arg1, String arg2) throws SQLException
    {
        stmt.setNull(parameterIndex, arg1, arg2);
    }

    public ResultSet executeQuery(String sql) throws SQLException
    {
        return stmt.executeQuery(sql);
    }

    public int executeUpdate(String sql) throws SQLException
    {
        return stmt.executeUpdate(sql);
    }

    public void close() throws SQLException
    {
        // The guard lets close run a second time without failing; both fields are cleared either
        // way.
        if (stmt != null)
        {
            stmt.close();
        }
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

    public int getFetchSize() throws SQLException
    {
        return stmt.getFetchSize();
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
        // Batches go straight to the driver; executeBatch has no exception handler.
        return stmt.executeBatch();
    }

    public Connection getConnection() throws SQLException
    {
        return stmt.getConnection();
    }

    public int getResultSetConcurrency()
    {
        // Returns the stored value, -1 if the three-argument constructor was used and the setter
        // was never called.
        return resultSetConcurrency;
    }

    public void setResultSetConcurrency(int resultSetConcurrency)
    {
        this.resultSetConcurrency = resultSetConcurrency;
    }

    public int getResultSetType()
    {
        return resultSetType;
    }

    public void setResultSetType(int resultSetType)
    {
        this.resultSetType = resultSetType;
    }

    public void setBoolean(int parameterIndex, boolean arg1) throws SQLException
    {
        stmt.setBoolean(parameterIndex, arg1);
        queryParameters.add(new PreparedStatementData(parameterIndex, 8, Boolean.valueOf(arg1)));
    }

    public void setTimestamp(int parameterIndex, Timestamp arg1) throws SQLException
    {
        stmt.setTimestamp(parameterIndex, arg1);
        queryParameters.add(new PreparedStatementData(parameterIndex, 9, arg1));

    }

    public void setNull(int parameterIndex, int arg1) throws SQLException
    {
        stmt.setNull(parameterIndex, arg1);
        // The recorded value is the SQL type passed in as arg1, boxed as an Integer under code 10.
        queryParameters.add(new PreparedStatementData(parameterIndex, 10, Integer.valueOf(arg1)));
    }

    public void setBinaryStream(int arg0, ByteArrayInputStream arg1, int arg2) throws SQLException
    {
        stmt.setBinaryStream(arg0, arg1, arg2);
        // Only the length arg2 is recorded under code 11; the stream itself is not kept in the
        // entry.
        queryParameters.add(new PreparedStatementData(arg0, 11, Integer.valueOf(arg2)));
    }

    public void setBytes(int arg0, byte[] arg1) throws SQLException
    {
        stmt.setBytes(arg0, arg1);
        // Recorded with code 12, holding the array that was passed in.
        queryParameters.add(new PreparedStatementData(arg0, 12, arg1));
    }

    public void setObject(int arg0, Object arg1) throws SQLException
    {
        stmt.setObject(arg0, arg1);
        // Recorded with code 13; the value goes in as given, with no type of its own.
        queryParameters.add(new PreparedStatementData(arg0, 13, arg1));
    }
}
