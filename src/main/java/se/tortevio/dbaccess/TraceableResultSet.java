/*
 * Wraps a JDBC result set so that ones left open can be reported. The constructor stores the
 * result set together with an Exception holding the creating stack. close sets the closed flag and
 * closes the inner set, and finalize logs that stack when the flag is still false. Every other
 * method forwards unchanged to the inner set, so cursor position, column values, warnings and row
 * updates all live there, and this class adds no checks of its own.
 */
package se.tortevio.dbaccess;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A result set that keeps track of where it was created. QueryExecutor wraps its result sets in it
 * when connection tracking is on. One that is garbage collected without being closed is logged,
 * with the stack of the code that created it.
 */
public class TraceableResultSet implements ResultSet {
	private static final Logger log = LogManager.getLogger(TraceableResultSet.class);

	/**
	 * Inner set that every call goes to; it is final, so finalize always reports the set given at
	 * construction.
	 */
	private final ResultSet resultSet;
	/**
	 * Never thrown; it exists only to capture the stack of the code that built the wrapper, so
	 * wrap the set right after running the query.
	 */
	private final Exception createdAt;
	/**
	 * Volatile so that finalize, on the finalizer thread, sees a close made by the thread that
	 * read the rows.
	 */
	private volatile boolean closed = false;

	/**
	 * The stack is taken here, so the logged trace shows this constructor call and its callers.
	 */
	public TraceableResultSet(ResultSet resultSet) {
		this.resultSet = resultSet;
		this.createdAt = new Exception("Result set created here");
	}

	@Override
	public void close() throws SQLException {
		// Set before the inner close, so if that close throws, finalize no longer reports the set.
		// Unlike DBConnection.close there is no guard, so a second close reaches the inner set
		// again, which JDBC treats as having no effect.
		closed = true;
		resultSet.close();
	}

	/**
	 * Only logs; it does not close the inner set, and it runs only if and when the collector
	 * reclaims the wrapper, so a leak may be reported late or not at all.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			// Only a close through this wrapper counts: a set closed through its statement still
			// has closed false here and is logged.
			if (!closed) {
				log.error("E16763 : Result set " + resultSet + " was never closed. It was created here:", createdAt);
			}
		} finally {
			// Kept in finally so finalization continues even if logging throws.
			super.finalize();
		}
	}

	/**
	 * Cursor moves act on the inner set: absolute(1) is the first row, absolute(-1) the last, and
	 * absolute(0) puts the cursor before the first row.
	 */
	@Override
	public boolean absolute(int row) throws SQLException {
		return resultSet.absolute(row);
	}

	/**
	 * Places the cursor past the rows; previous then gives the last row.
	 */
	@Override
	public void afterLast() throws SQLException {
		resultSet.afterLast();
	}

	/**
	 * Places the cursor before the rows, where a new set starts; next then gives the first row.
	 */
	@Override
	public void beforeFirst() throws SQLException {
		resultSet.beforeFirst();
	}

	/**
	 * Drops changes made with the update methods on the current row, as long as updateRow has not
	 * been called yet.
	 */
	@Override
	public void cancelRowUpdates() throws SQLException {
		resultSet.cancelRowUpdates();
	}

	@Override
	public void clearWarnings() throws SQLException {
		resultSet.clearWarnings();
	}

	/**
	 * Removes the current row from the inner set and from the database.
	 */
	@Override
	public void deleteRow() throws SQLException {
		resultSet.deleteRow();
	}

	/**
	 * Column indexes start at 1, in this method and in every index-based getter here.
	 */
	@Override
	public int findColumn(String columnLabel) throws SQLException {
		return resultSet.findColumn(columnLabel);
	}

	/**
	 * On an empty set, first and last return false and leave no current row.
	 */
	@Override
	public boolean first() throws SQLException {
		return resultSet.first();
	}

	@Override
	public Array getArray(String columnLabel) throws SQLException {
		return resultSet.getArray(columnLabel);
	}

	@Override
	public Array getArray(int columnIndex) throws SQLException {
		return resultSet.getArray(columnIndex);
	}

	@Override
	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return resultSet.getAsciiStream(columnLabel);
	}

	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return resultSet.getAsciiStream(columnIndex);
	}

	/**
	 * Deprecated in ResultSet and forwarded with its scale unchanged.
	 */
	@Deprecated
	@Override
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		return resultSet.getBigDecimal(columnLabel, scale);
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return resultSet.getBigDecimal(columnLabel);
	}

	@Deprecated
	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		return resultSet.getBigDecimal(columnIndex, scale);
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return resultSet.getBigDecimal(columnIndex);
	}

	/**
	 * Read a returned stream fully before calling any other getter, since JDBC lets the next
	 * getter call close it.
	 */
	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return resultSet.getBinaryStream(columnLabel);
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		return resultSet.getBinaryStream(columnIndex);
	}

	@Override
	public Blob getBlob(String columnLabel) throws SQLException {
		return resultSet.getBlob(columnLabel);
	}

	@Override
	public Blob getBlob(int columnIndex) throws SQLException {
		return resultSet.getBlob(columnIndex);
	}

	/**
	 * Primitive getters return false or 0 for SQL NULL; call wasNull right after to tell NULL
	 * apart from a stored zero.
	 */
	@Override
	public boolean getBoolean(String columnLabel) throws SQLException {
		return resultSet.getBoolean(columnLabel);
	}

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		return resultSet.getBoolean(columnIndex);
	}

	@Override
	public byte getByte(String columnLabel) throws SQLException {
		return resultSet.getByte(columnLabel);
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException {
		return resultSet.getByte(columnIndex);
	}

	/**
	 * Returns null for SQL NULL, like the other object getters.
	 */
	@Override
	public byte[] getBytes(String columnLabel) throws SQLException {
		return resultSet.getBytes(columnLabel);
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		return resultSet.getBytes(columnIndex);
	}

	/**
	 * Same reading rule as the byte streams, counted in characters.
	 */
	@Override
	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return resultSet.getCharacterStream(columnLabel);
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return resultSet.getCharacterStream(columnIndex);
	}

	@Override
	public Clob getClob(String columnLabel) throws SQLException {
		return resultSet.getClob(columnLabel);
	}

	@Override
	public Clob getClob(int columnIndex) throws SQLException {
		return resultSet.getClob(columnIndex);
	}

	@Override
	public int getConcurrency() throws SQLException {
		return resultSet.getConcurrency();
	}

	@Override
	public String getCursorName() throws SQLException {
		return resultSet.getCursorName();
	}

	/**
	 * The Calendar supplies the time zone used to build the value when the column stores none; it
	 * is passed on unchanged.
	 */
	@Override
	public Date getDate(String columnLabel, Calendar calendar) throws SQLException {
		return resultSet.getDate(columnLabel, calendar);
	}

	@Override
	public Date getDate(String columnLabel) throws SQLException {
		return resultSet.getDate(columnLabel);
	}

	@Override
	public Date getDate(int columnIndex, Calendar calendar) throws SQLException {
		return resultSet.getDate(columnIndex, calendar);
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException {
		return resultSet.getDate(columnIndex);
	}

	@Override
	public double getDouble(String columnLabel) throws SQLException {
		return resultSet.getDouble(columnLabel);
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException {
		return resultSet.getDouble(columnIndex);
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return resultSet.getFetchDirection();
	}

	/**
	 * Only a hint for how many rows the driver fetches at a time.
	 */
	@Override
	public int getFetchSize() throws SQLException {
		return resultSet.getFetchSize();
	}

	@Override
	public float getFloat(String columnLabel) throws SQLException {
		return resultSet.getFloat(columnLabel);
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException {
		return resultSet.getFloat(columnIndex);
	}

	@Override
	public int getHoldability() throws SQLException {
		return resultSet.getHoldability();
	}

	@Override
	public int getInt(String columnLabel) throws SQLException {
		return resultSet.getInt(columnLabel);
	}

	@Override
	public int getInt(int columnIndex) throws SQLException {
		return resultSet.getInt(columnIndex);
	}

	@Override
	public long getLong(String columnLabel) throws SQLException {
		return resultSet.getLong(columnLabel);
	}

	@Override
	public long getLong(int columnIndex) throws SQLException {
		return resultSet.getLong(columnIndex);
	}

	/**
	 * Metadata comes from the inner set, so column names and types match what the getters read.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return resultSet.getMetaData();
	}

	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return resultSet.getNCharacterStream(columnLabel);
	}

	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return resultSet.getNCharacterStream(columnIndex);
	}

	@Override
	public NClob getNClob(String columnLabel) throws SQLException {
		return resultSet.getNClob(columnLabel);
	}

	@Override
	public NClob getNClob(int columnIndex) throws SQLException {
		return resultSet.getNClob(columnIndex);
	}

	@Override
	public String getNString(String columnLabel) throws SQLException {
		return resultSet.getNString(columnLabel);
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		return resultSet.getNString(columnIndex);
	}

	/**
	 * The driver converts the column to the given class and throws SQLException for a class it
	 * cannot map.
	 */
	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return resultSet.getObject(columnLabel, type);
	}

	/**
	 * The map gives the Java class for each user-defined SQL type, looked up by type name.
	 */
	@Override
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		return resultSet.getObject(columnLabel, map);
	}

	@Override
	public Object getObject(String columnLabel) throws SQLException {
		return resultSet.getObject(columnLabel);
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return resultSet.getObject(columnIndex, type);
	}

	@Override
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		return resultSet.getObject(columnIndex, map);
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException {
		return resultSet.getObject(columnIndex);
	}

	@Override
	public Ref getRef(String columnLabel) throws SQLException {
		return resultSet.getRef(columnLabel);
	}

	@Override
	public Ref getRef(int columnIndex) throws SQLException {
		return resultSet.getRef(columnIndex);
	}

	/**
	 * 1 on the first row and 0 when there is no current row.
	 */
	@Override
	public int getRow() throws SQLException {
		return resultSet.getRow();
	}

	@Override
	public RowId getRowId(String columnLabel) throws SQLException {
		return resultSet.getRowId(columnLabel);
	}

	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		return resultSet.getRowId(columnIndex);
	}

	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return resultSet.getSQLXML(columnLabel);
	}

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return resultSet.getSQLXML(columnIndex);
	}

	@Override
	public short getShort(String columnLabel) throws SQLException {
		return resultSet.getShort(columnLabel);
	}

	@Override
	public short getShort(int columnIndex) throws SQLException {
		return resultSet.getShort(columnIndex);
	}

	/**
	 * Returns the inner set's statement without a wrapper; closing that statement closes the inner
	 * set but leaves closed false here, so finalize still logs it.
	 */
	@Override
	public Statement getStatement() throws SQLException {
		return resultSet.getStatement();
	}

	/**
	 * Both overloads read the current row; call next first, since a new set starts before the
	 * first row.
	 */
	@Override
	public String getString(String columnLabel) throws SQLException {
		return resultSet.getString(columnLabel);
	}

	@Override
	public String getString(int columnIndex) throws SQLException {
		return resultSet.getString(columnIndex);
	}

	@Override
	public Time getTime(String columnLabel, Calendar calendar) throws SQLException {
		return resultSet.getTime(columnLabel, calendar);
	}

	@Override
	public Time getTime(String columnLabel) throws SQLException {
		return resultSet.getTime(columnLabel);
	}

	@Override
	public Time getTime(int columnIndex, Calendar calendar) throws SQLException {
		return resultSet.getTime(columnIndex, calendar);
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException {
		return resultSet.getTime(columnIndex);
	}

	/**
	 * Same Calendar rule as getDate.
	 */
	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar calendar) throws SQLException {
		return resultSet.getTimestamp(columnLabel, calendar);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return resultSet.getTimestamp(columnLabel);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar calendar) throws SQLException {
		return resultSet.getTimestamp(columnIndex, calendar);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return resultSet.getTimestamp(columnIndex);
	}

	/**
	 * Tells whether the cursor may move backwards; a TYPE_FORWARD_ONLY set allows only next.
	 */
	@Override
	public int getType() throws SQLException {
		return resultSet.getType();
	}

	@Override
	public URL getURL(String columnLabel) throws SQLException {
		return resultSet.getURL(columnLabel);
	}

	@Override
	public URL getURL(int columnIndex) throws SQLException {
		return resultSet.getURL(columnIndex);
	}

	/**
	 * Deprecated in ResultSet and forwarded like the rest.
	 */
	@Deprecated
	@Override
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return resultSet.getUnicodeStream(columnLabel);
	}

	@Deprecated
	@Override
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return resultSet.getUnicodeStream(columnIndex);
	}

	/**
	 * Warnings are kept by the inner set and cleared by clearWarnings or when a new row is read.
	 */
	@Override
	public SQLWarning getWarnings() throws SQLException {
		return resultSet.getWarnings();
	}

	/**
	 * Sends the row built after moveToInsertRow to the database; the cursor must be on the insert
	 * row.
	 */
	@Override
	public void insertRow() throws SQLException {
		resultSet.insertRow();
	}

	/**
	 * False on an empty set, since there are no rows to be after.
	 */
	@Override
	public boolean isAfterLast() throws SQLException {
		return resultSet.isAfterLast();
	}

	/**
	 * Also false on an empty set, so it can test for rows without moving the cursor.
	 */
	@Override
	public boolean isBeforeFirst() throws SQLException {
		return resultSet.isBeforeFirst();
	}

	/**
	 * Asks only the inner set and ignores closed, so it also reports a set closed through its
	 * statement, which finalize still treats as open.
	 */
	@Override
	public boolean isClosed() throws SQLException {
		return resultSet.isClosed();
	}

	@Override
	public boolean isFirst() throws SQLException {
		return resultSet.isFirst();
	}

	@Override
	public boolean isLast() throws SQLException {
		return resultSet.isLast();
	}

	/**
	 * Answered by the inner set, not by this wrapper.
	 */
	@Override
	public boolean isWrapperFor(Class<?> type) throws SQLException {
		return resultSet.isWrapperFor(type);
	}

	@Override
	public boolean last() throws SQLException {
		return resultSet.last();
	}

	/**
	 * Returns from the insert row to the row the cursor was on before moveToInsertRow.
	 */
	@Override
	public void moveToCurrentRow() throws SQLException {
		resultSet.moveToCurrentRow();
	}

	/**
	 * Moves to a buffer row for building a new row: set its columns with the update methods, then
	 * call insertRow.
	 */
	@Override
	public void moveToInsertRow() throws SQLException {
		resultSet.moveToInsertRow();
	}

	/**
	 * Returns false once the rows run out, leaving the cursor after the last row.
	 */
	@Override
	public boolean next() throws SQLException {
		return resultSet.next();
	}

	@Override
	public boolean previous() throws SQLException {
		return resultSet.previous();
	}

	/**
	 * Reloads the current row from the database, dropping any updates not yet sent by updateRow.
	 */
	@Override
	public void refreshRow() throws SQLException {
		resultSet.refreshRow();
	}

	/**
	 * Moves by a signed count from the current row; relative(0) keeps the cursor where it is.
	 */
	@Override
	public boolean relative(int row) throws SQLException {
		return resultSet.relative(row);
	}

	/**
	 * Whether these three report changes depends on the driver's change detection, as
	 * DatabaseMetaData describes.
	 */
	@Override
	public boolean rowDeleted() throws SQLException {
		return resultSet.rowDeleted();
	}

	@Override
	public boolean rowInserted() throws SQLException {
		return resultSet.rowInserted();
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		return resultSet.rowUpdated();
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		resultSet.setFetchDirection(direction);
	}

	/**
	 * Like setFetchDirection, only a hint to the inner set; 0 leaves the choice to the driver.
	 */
	@Override
	public void setFetchSize(int rows) throws SQLException {
		resultSet.setFetchSize(rows);
	}

	/**
	 * The driver's object is returned, which bypasses tracking: closing it leaves closed false
	 * here.
	 */
	@Override
	public <T> T unwrap(Class<T> type) throws SQLException {
		return resultSet.unwrap(type);
	}

	/**
	 * The update methods change only the current row or the insert row of the inner set; nothing
	 * reaches the database until updateRow or insertRow.
	 */
	@Override
	public void updateArray(String columnLabel, Array value) throws SQLException {
		resultSet.updateArray(columnLabel, value);
	}

	@Override
	public void updateArray(int columnIndex, Array value) throws SQLException {
		resultSet.updateArray(columnIndex, value);
	}

	/**
	 * The length tells the driver how many bytes to read; the int and long forms differ only in
	 * range, and forms without a length read to the end of the stream.
	 */
	@Override
	public void updateAsciiStream(String columnLabel, InputStream value, int length) throws SQLException {
		resultSet.updateAsciiStream(columnLabel, value, length);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream value, long length) throws SQLException {
		resultSet.updateAsciiStream(columnLabel, value, length);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream value) throws SQLException {
		resultSet.updateAsciiStream(columnLabel, value);
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream value, int length) throws SQLException {
		resultSet.updateAsciiStream(columnIndex, value, length);
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream value, long length) throws SQLException {
		resultSet.updateAsciiStream(columnIndex, value, length);
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream value) throws SQLException {
		resultSet.updateAsciiStream(columnIndex, value);
	}

	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal value) throws SQLException {
		resultSet.updateBigDecimal(columnLabel, value);
	}

	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal value) throws SQLException {
		resultSet.updateBigDecimal(columnIndex, value);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream value, int length) throws SQLException {
		resultSet.updateBinaryStream(columnLabel, value, length);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream value, long length) throws SQLException {
		resultSet.updateBinaryStream(columnLabel, value, length);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream value) throws SQLException {
		resultSet.updateBinaryStream(columnLabel, value);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream value, int length) throws SQLException {
		resultSet.updateBinaryStream(columnIndex, value, length);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream value, long length) throws SQLException {
		resultSet.updateBinaryStream(columnIndex, value, length);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream value) throws SQLException {
		resultSet.updateBinaryStream(columnIndex, value);
	}

	@Override
	public void updateBlob(String columnLabel, InputStream value, long length) throws SQLException {
		resultSet.updateBlob(columnLabel, value, length);
	}

	@Override
	public void updateBlob(String columnLabel, InputStream value) throws SQLException {
		resultSet.updateBlob(columnLabel, value);
	}

	@Override
	public void updateBlob(String columnLabel, Blob value) throws SQLException {
		resultSet.updateBlob(columnLabel, value);
	}

	@Override
	public void updateBlob(int columnIndex, InputStream value, long length) throws SQLException {
		resultSet.updateBlob(columnIndex, value, length);
	}

	@Override
	public void updateBlob(int columnIndex, InputStream value) throws SQLException {
		resultSet.updateBlob(columnIndex, value);
	}

	@Override
	public void updateBlob(int columnIndex, Blob value) throws SQLException {
		resultSet.updateBlob(columnIndex, value);
	}

	@Override
	public void updateBoolean(String columnLabel, boolean value) throws SQLException {
		resultSet.updateBoolean(columnLabel, value);
	}

	@Override
	public void updateBoolean(int columnIndex, boolean value) throws SQLException {
		resultSet.updateBoolean(columnIndex, value);
	}

	@Override
	public void updateByte(String columnLabel, byte value) throws SQLException {
		resultSet.updateByte(columnLabel, value);
	}

	@Override
	public void updateByte(int columnIndex, byte value) throws SQLException {
		resultSet.updateByte(columnIndex, value);
	}

	@Override
	public void updateBytes(String columnLabel, byte[] value) throws SQLException {
		resultSet.updateBytes(columnLabel, value);
	}

	@Override
	public void updateBytes(int columnIndex, byte[] value) throws SQLException {
		resultSet.updateBytes(columnIndex, value);
	}

	/**
	 * Same length rules as the byte streams, counted in characters.
	 */
	@Override
	public void updateCharacterStream(String columnLabel, Reader value, int length) throws SQLException {
		resultSet.updateCharacterStream(columnLabel, value, length);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader value, long length) throws SQLException {
		resultSet.updateCharacterStream(columnLabel, value, length);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader value) throws SQLException {
		resultSet.updateCharacterStream(columnLabel, value);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader value, int length) throws SQLException {
		resultSet.updateCharacterStream(columnIndex, value, length);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader value, long length) throws SQLException {
		resultSet.updateCharacterStream(columnIndex, value, length);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader value) throws SQLException {
		resultSet.updateCharacterStream(columnIndex, value);
	}

	@Override
	public void updateClob(String columnLabel, Reader value, long length) throws SQLException {
		resultSet.updateClob(columnLabel, value, length);
	}

	@Override
	public void updateClob(String columnLabel, Reader value) throws SQLException {
		resultSet.updateClob(columnLabel, value);
	}

	@Override
	public void updateClob(String columnLabel, Clob value) throws SQLException {
		resultSet.updateClob(columnLabel, value);
	}

	@Override
	public void updateClob(int columnIndex, Reader value, long length) throws SQLException {
		resultSet.updateClob(columnIndex, value, length);
	}

	@Override
	public void updateClob(int columnIndex, Reader value) throws SQLException {
		resultSet.updateClob(columnIndex, value);
	}

	@Override
	public void updateClob(int columnIndex, Clob value) throws SQLException {
		resultSet.updateClob(columnIndex, value);
	}

	@Override
	public void updateDate(String columnLabel, Date value) throws SQLException {
		resultSet.updateDate(columnLabel, value);
	}

	@Override
	public void updateDate(int columnIndex, Date value) throws SQLException {
		resultSet.updateDate(columnIndex, value);
	}

	@Override
	public void updateDouble(String columnLabel, double value) throws SQLException {
		resultSet.updateDouble(columnLabel, value);
	}

	@Override
	public void updateDouble(int columnIndex, double value) throws SQLException {
		resultSet.updateDouble(columnIndex, value);
	}

	@Override
	public void updateFloat(String columnLabel, float value) throws SQLException {
		resultSet.updateFloat(columnLabel, value);
	}

	@Override
	public void updateFloat(int columnIndex, float value) throws SQLException {
		resultSet.updateFloat(columnIndex, value);
	}

	@Override
	public void updateInt(String columnLabel, int value) throws SQLException {
		resultSet.updateInt(columnLabel, value);
	}

	@Override
	public void updateInt(int columnIndex, int value) throws SQLException {
		resultSet.updateInt(columnIndex, value);
	}

	@Override
	public void updateLong(String columnLabel, long value) throws SQLException {
		resultSet.updateLong(columnLabel, value);
	}

	@Override
	public void updateLong(int columnIndex, long value) throws SQLException {
		resultSet.updateLong(columnIndex, value);
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader value, long length) throws SQLException {
		resultSet.updateNCharacterStream(columnLabel, value, length);
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader value) throws SQLException {
		resultSet.updateNCharacterStream(columnLabel, value);
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader value, long length) throws SQLException {
		resultSet.updateNCharacterStream(columnIndex, value, length);
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader value) throws SQLException {
		resultSet.updateNCharacterStream(columnIndex, value);
	}

	@Override
	public void updateNClob(String columnLabel, Reader value, long length) throws SQLException {
		resultSet.updateNClob(columnLabel, value, length);
	}

	@Override
	public void updateNClob(String columnLabel, Reader value) throws SQLException {
		resultSet.updateNClob(columnLabel, value);
	}

	@Override
	public void updateNClob(String columnLabel, NClob value) throws SQLException {
		resultSet.updateNClob(columnLabel, value);
	}

	@Override
	public void updateNClob(int columnIndex, Reader value, long length) throws SQLException {
		resultSet.updateNClob(columnIndex, value, length);
	}

	@Override
	public void updateNClob(int columnIndex, Reader value) throws SQLException {
		resultSet.updateNClob(columnIndex, value);
	}

	@Override
	public void updateNClob(int columnIndex, NClob value) throws SQLException {
		resultSet.updateNClob(columnIndex, value);
	}

	@Override
	public void updateNString(String columnLabel, String value) throws SQLException {
		resultSet.updateNString(columnLabel, value);
	}

	@Override
	public void updateNString(int columnIndex, String value) throws SQLException {
		resultSet.updateNString(columnIndex, value);
	}

	/**
	 * Sets the column to SQL NULL in the pending row change.
	 */
	@Override
	public void updateNull(String columnLabel) throws SQLException {
		resultSet.updateNull(columnLabel);
	}

	@Override
	public void updateNull(int columnIndex) throws SQLException {
		resultSet.updateNull(columnIndex);
	}

	/**
	 * scaleOrLength gives the digits after the decimal point for decimal values and the length for
	 * streams; other types ignore it.
	 */
	@Override
	public void updateObject(String columnLabel, Object value, int scaleOrLength) throws SQLException {
		resultSet.updateObject(columnLabel, value, scaleOrLength);
	}

	@Override
	public void updateObject(String columnLabel, Object value) throws SQLException {
		resultSet.updateObject(columnLabel, value);
	}

	@Override
	public void updateObject(int columnIndex, Object value, int scaleOrLength) throws SQLException {
		resultSet.updateObject(columnIndex, value, scaleOrLength);
	}

	@Override
	public void updateObject(int columnIndex, Object value) throws SQLException {
		resultSet.updateObject(columnIndex, value);
	}

	@Override
	public void updateRef(String columnLabel, Ref value) throws SQLException {
		resultSet.updateRef(columnLabel, value);
	}

	@Override
	public void updateRef(int columnIndex, Ref value) throws SQLException {
		resultSet.updateRef(columnIndex, value);
	}

	/**
	 * Writes the changes to the current row into the database; it cannot be used on the insert
	 * row.
	 */
	@Override
	public void updateRow() throws SQLException {
		resultSet.updateRow();
	}

	@Override
	public void updateRowId(String columnLabel, RowId value) throws SQLException {
		resultSet.updateRowId(columnLabel, value);
	}

	@Override
	public void updateRowId(int columnIndex, RowId value) throws SQLException {
		resultSet.updateRowId(columnIndex, value);
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML value) throws SQLException {
		resultSet.updateSQLXML(columnLabel, value);
	}

	@Override
	public void updateSQLXML(int columnIndex, SQLXML value) throws SQLException {
		resultSet.updateSQLXML(columnIndex, value);
	}

	@Override
	public void updateShort(String columnLabel, short value) throws SQLException {
		resultSet.updateShort(columnLabel, value);
	}

	@Override
	public void updateShort(int columnIndex, short value) throws SQLException {
		resultSet.updateShort(columnIndex, value);
	}

	@Override
	public void updateString(String columnLabel, String value) throws SQLException {
		resultSet.updateString(columnLabel, value);
	}

	@Override
	public void updateString(int columnIndex, String value) throws SQLException {
		resultSet.updateString(columnIndex, value);
	}

	@Override
	public void updateTime(String columnLabel, Time value) throws SQLException {
		resultSet.updateTime(columnLabel, value);
	}

	@Override
	public void updateTime(int columnIndex, Time value) throws SQLException {
		resultSet.updateTime(columnIndex, value);
	}

	@Override
	public void updateTimestamp(String columnLabel, Timestamp value) throws SQLException {
		resultSet.updateTimestamp(columnLabel, value);
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp value) throws SQLException {
		resultSet.updateTimestamp(columnIndex, value);
	}

	/**
	 * Refers to the last getter called on the inner set; since every getter here forwards to that
	 * same set, the pairing still holds through the wrapper.
	 */
	@Override
	public boolean wasNull() throws SQLException {
		return resultSet.wasNull();
	}
}
