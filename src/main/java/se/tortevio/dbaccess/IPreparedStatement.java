/*
 * Adds parameter binding and parameterless execution to IStatement for a statement whose SQL is
 * fixed when DBFactory creates it. Result set type and concurrency can be read and set, and
 * AutoCloseable lets it sit in try-with-resources.
 */
package se.tortevio.dbaccess;

import java.io.ByteArrayInputStream;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;

public interface IPreparedStatement extends IStatement, AutoCloseable {
	/**
	 * Each of the thirteen TYPE_ codes names one of the thirteen setters below, for example
	 * TYPE_NULL for setNull and TYPE_BYTEARRAY for setBytes.
	 */
	public static final int TYPE_INT = 1;

	public static final int TYPE_STRING = 2;

	public static final int TYPE_BYTE = 3;

	public static final int TYPE_DATE = 4;

	public static final int TYPE_LONG = 5;

	public static final int TYPE_SHORT = 6;

	public static final int TYPE_FLOAT = 7;

	public static final int TYPE_BOOLEAN = 8;

	public static final int TYPE_TIMESTAMP = 9;

	public static final int TYPE_NULL = 10;

	public static final int TYPE_BINARYSTREAM = 11;

	public static final int TYPE_BYTEARRAY = 12;

	public static final int TYPE_OBJECT = 13;

	/**
	 * Runs the SQL given at creation, so it takes no sql argument, unlike the IStatement
	 * overloads.
	 */
	ResultSet executeQuery() throws SQLException;

	int executeUpdate() throws SQLException;

	ResultSet getGeneratedKeys() throws SQLException;

	void setByte(int parameterIndex, byte value) throws SQLException;

	void setShort(int parameterIndex, short value) throws SQLException;

	void setInt(int parameterIndex, int value) throws SQLException;

	void setLong(int parameterIndex, long value) throws SQLException;

	void setFloat(int parameterIndex, float value) throws SQLException;

	void setString(int parameterIndex, String value) throws SQLException;

	void setBytes(int parameterIndex, byte[] value) throws SQLException;

	void setDate(int parameterIndex, Date value) throws SQLException;

	boolean execute() throws SQLException;

	ResultSetMetaData getMetaData() throws SQLException;

	/**
	 * DBFactory's four-argument overloads pass these values to the statement's constructor as well
	 * as to JDBC.
	 */
	int getResultSetConcurrency();

	void setResultSetConcurrency(int resultSetConcurrency);

	int getResultSetType();

	void setResultSetType(int resultSetType);

	void setBoolean(int parameterIndex, boolean value) throws SQLException;

	void setTimestamp(int parameterIndex, Timestamp value) throws SQLException;

	void setNull(int parameterIndex, int sqlType) throws SQLException;

	void setBinaryStream(int parameterIndex, ByteArrayInputStream stream, int length) throws SQLException;

	void setObject(int parameterIndex, Object value) throws SQLException;
}
