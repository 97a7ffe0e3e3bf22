/*
 * Runs SQL over JDBC connections taken from the DBConnectionManager singleton, keeping the current
 * connection, statement and result set in fields that every method shares. Without a transaction
 * each call fetches a connection and hands it back through close() before returning, except the
 * methods that return a ResultSet, which keep everything open for the caller to close. In
 * transaction mode one connection with manual commit is kept across calls; only statements and
 * result sets are closed after each call, until commit_transaction or rollback and then close().
 * When connection tracking is on, returned result sets are wrapped in TraceableResultSet.
 */
package se.tortevio.dbaccess;

import java.beans.ConstructorProperties;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementing AutoCloseable lets try-with-resources call close(), which returns any held
 * connection to the manager.
 */
public class QueryExecutor implements AutoCloseable {

	private static final Logger log = LogManager.getLogger(QueryExecutor.class);
	private Connection con;
	private Statement stmt;
	private ResultSet rs;
	private boolean isTransaction = false;
	/**
	 * Read once from the manager at construction, so later changes to the manager's setting do not
	 * affect this instance.
	 */
	private final boolean connectionTracking;

	/**
	 * Non-transaction mode: con stays null until a query method fetches a connection.
	 */
	public QueryExecutor() {
		connectionTracking = DBConnectionManager.getSingleton().isConnectionTracking();
	}

	/**
	 * The connection is fetched here, before any query, and stays held with auto-commit off until
	 * close() hands it back.
	 */
	public QueryExecutor(boolean runInTransaction) throws SQLException {
		this.isTransaction = runInTransaction;
		// transaction handling
		if (isTransaction) {
			// open a new connection set in transaction mode.
			con = getCon();
			con.setAutoCommit(false);
		}
		connectionTracking = DBConnectionManager.getSingleton().isConnectionTracking();
	}

	/**
	 * A supplied connection switches on transaction mode so no method replaces it, but its
	 * auto-commit setting is left as the caller set it; close() still frees it to the manager. A
	 * null connection gives plain per-call mode.
	 */
	public QueryExecutor(Connection con) {
		if (con == null) {
			this.isTransaction = false;
		} else {
			this.con = con;
			this.isTransaction = true;
		}
		connectionTracking = DBConnectionManager.getSingleton().isConnectionTracking();
	}

	/**
	 * Execute a list of sql statements.
	 * 
	 * @param sqls
	 * @throws SQLException
	 */
	public void executeBatch(List<String> sqls) throws SQLException {
		executeBatch(sqls, false);
	}

	/**
	 * connectionWithoutDB is only honoured outside a transaction; in transaction mode the held
	 * connection is used. All statements go into one JDBC batch and the per-statement update
	 * counts are not returned.
	 */
	public void executeBatch(List<String> sqls, boolean connectionWithoutDB) throws SQLException {
		try {
			if (!isTransaction) {
				if (connectionWithoutDB) {
					con = DBConnectionManager.getSingleton().getConnectionwithoutDB();
				} else {
					con = getCon();
				}

			}
			stmt = con.createStatement();
			for (String sql : sqls) {
				stmt.addBatch(sql);

			}
			stmt.executeBatch();
		} finally {
			// Outside a transaction close() frees the connection; inside one only the statement is
			// closed so the connection stays usable.
			if (!isTransaction) {
				close();
			} else {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			}
		}
	}
/**
 * Executes a sql query.
 * @param sql
 * @return
 * @throws SQLException
 */
	public ResultSet executeQuery(String sql) throws SQLException {

		// The returned result set, its statement and, outside a transaction, the connection all
		// stay open; the caller must call close(), closeButResultSet() or
		// closeResultSetAndStatement(). A second query on the same executor overwrites stmt and
		// rs.
		if (!isTransaction) {
			con = getCon();
		}
		stmt = con.createStatement();
		rs = stmt.executeQuery(sql);
		if (connectionTracking) {
			rs = new TraceableResultSet(rs);
		}
		return rs;
	}

	public <T> List<T> execute1ArgQuery(String sql, T sample) throws SQLException {
		// sample must be a non-null String or Integer; a null sample throws NullPointerException
		// here.
		if (!(sample.getClass().equals("".getClass()) || sample.getClass().equals(Integer.class))) {
			throw new IllegalArgumentException("Only String and Integer arguments supported");
		}
		try {
			if (!isTransaction) {
				con = getCon();
			}
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			List<T> retval = new ArrayList<T>();
			while (rs.next()) {
				// Need to cast to generic type T , should be String or
				// Integer depending on sample class.

				T next = null;
				if (sample.getClass().equals("".getClass())) {
					next = (T) rs.getString(1);
				} else {
					// getInt yields 0 for SQL NULL, so NULL rows appear as 0 in an Integer list.
					next = (T) (Integer) rs.getInt(1);
				}
				retval.add(next);
			}
			return retval;
		} finally {
			if (!isTransaction) {
				close();
			} else {
				closeResultSet();
				closeStatement();
			}
		}
	}

	/**
	 * The populator is called once per row after the cursor has been advanced and must not call
	 * next() itself.
	 */
	public <T> List<T> typedListQuery(String sql, T sample, Populator<T> populator) throws SQLException {
		if (populator == null) {
			throw new IllegalArgumentException("Populator must be supplied!");
		}
		try {
			if (!isTransaction) {
				con = getCon();
			}
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			List<T> retval = new ArrayList<T>();
			while (rs.next()) {
				retval.add(populator.populate(rs));
			}
			return retval;
		} finally {
			if (!isTransaction) {
				close();
			} else {
				closeResultSet();
				closeStatement();
			}
		}
	}

	/**
	 * Types single object query. with known typed populator. Returns null if
	 * the query does not give exactly one result.
	 * 
	 * @param <T>
	 *            type
	 * @param sql
	 *            query
	 * @param sample
	 *            exemplar instance of type, or null.
	 * @param populator
	 *            object to be used for populating result from resultset.
	 * @return a single value of type T retreived from database, or null.
	 * @throws SQLException
	 */
	public <T> T typedOneQuery(String sql, T sample, Populator<T> populator) throws SQLException {

		// Null covers both zero rows and several rows; a query giving 3 rows logs the count 3 and
		// returns null.
		List<T> results = typedListQuery(sql, sample, populator);
		if (results.size() == 1) {
			return results.get(0);
		} else {
			log.debug("D80036 : Search for " + sql + " gave not a 1 result: " + results.size());
			return null;
		}
	}

	/**
	 * SELECT FOUND_ROWS() must run on the same connection directly after the main query, because
	 * MySQL reports the row count of the previous SELECT there. Only the count statement is
	 * closed; the main result set stays open in rs for the caller.
	 */
	public ResultSetWithTotalNoOfHits executeQueryWithTotalNumberOfHits(String query) throws SQLException {
		if (!isTransaction) {
			con = getCon();
		}
		Statement stmtCountTotalAmountOfRows = null;
		ResultSet rsCount = null;
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery(query);
			stmtCountTotalAmountOfRows = con.createStatement();
			rsCount = stmtCountTotalAmountOfRows.executeQuery("SELECT FOUND_ROWS()");
			if (rsCount.next()) {
				if (connectionTracking) {
					rs = new TraceableResultSet(rs);
				}
				return new ResultSetWithTotalNoOfHits(rsCount.getInt(1), rs);
			}
		} finally {
			if (rsCount != null) {
				rsCount.close();
			}
			if (stmtCountTotalAmountOfRows != null) {
				stmtCountTotalAmountOfRows.close();
			}
		}
		// Reached only when the count query returns no row; stmt and rs stay open in the fields
		// until close().
		return new ResultSetWithTotalNoOfHits(0, null);
	}

	/**
	 * Parameters are bound by runtime type to 1-based positions, so queryParams[0] fills the first
	 * '?'. Any type not checked below is cast to String, so e.g. a Double throws
	 * ClassCastException, while null is bound through setString.
	 */
	public ResultSetWithTotalNoOfHits executeQueryWithTotalNumberOfHits(String query, Object... queryParams)
			throws SQLException {
		if (!isTransaction) {
			con = getCon();
		}
		Statement stmtCountTotalAmountOfRows = null;
		ResultSet rsCount = null;
		try {
			stmt = con.prepareStatement(query);
			for (int i = 0; i < queryParams.length; i++) {
				Object queryParam = queryParams[i];
				if (queryParam instanceof Integer) {
					((PreparedStatement) stmt).setInt(i + 1, (Integer) queryParam);
					continue;
				}
				if (queryParam instanceof Long) {
					((PreparedStatement) stmt).setLong(i + 1, (Long) queryParam);
					continue;
				}
				if (queryParam instanceof Boolean) {
					((PreparedStatement) stmt).setBoolean(i + 1, (Boolean) queryParam);
					continue;
				}
				// Subclasses of java.util.Date, such as java.sql.Timestamp, also take this branch
				// and are converted through their millisecond value.
				if (queryParam instanceof Date) {
					((PreparedStatement) stmt).setDate(i + 1, new java.sql.Date(((Date) queryParam).getTime()));
					continue;
				}
				((PreparedStatement) stmt).setString(i + 1, (String) queryParam);
			}
			rs = ((PreparedStatement) stmt).executeQuery();
			stmtCountTotalAmountOfRows = con.createStatement();
			rsCount = stmtCountTotalAmountOfRows.executeQuery("SELECT FOUND_ROWS()");
			if (rsCount.next()) {
				if (connectionTracking) {
					rs = new TraceableResultSet(rs);
				}
				return new ResultSetWithTotalNoOfHits(rsCount.getInt(1), rs);
			}
		} finally {
			if (rsCount != null) {
				rsCount.close();
			}
			if (stmtCountTotalAmountOfRows != null) {
				stmtCountTotalAmountOfRows.close();
			}
		}
		return new ResultSetWithTotalNoOfHits(0, null);
	}

	public int executeIntQuery(String sql) throws SQLException {
		try {
			rs = executeQuery(sql);
			// The column type is checked from metadata before reading any row; a non-integer first
			// column throws IllegalArgumentException even when rows exist.
			int type = rs.getMetaData().getColumnType(1);
			if (type == java.sql.Types.INTEGER || type == java.sql.Types.BIGINT) {
			} else {
				log.error("E16742 : Internal error, no count query: " + sql);
				throw new IllegalArgumentException("Internal error, no count query: " + sql);
			}
			// An empty result throws NoDataFoundFoundException instead of returning 0.
			if (!rs.next()) {
				log.debug("D16743 : no rows in resultset: " + sql);

				throw new NoDataFoundFoundException("no rows in resultset: " + sql);
			}
			return rs.getInt(1);
		} finally {
			if (!isTransaction) {
				close();
			} else {
				closeResultSet();
				closeStatement();
			}
		}
	}

	/**
	 * Returns "" when there is no row, and null when the first column of the first row is SQL
	 * NULL.
	 */
	public String executeStringQuery(String sql) throws SQLException {
		try {
			rs = executeQuery(sql);// throws SQLException
			if (rs.next()) {
				return rs.getString(1);
			} else {
				return "";

			}
		} finally {
			if (!isTransaction) {
				close();
			} else {
				closeResultSet();
				closeStatement();
			}
		}
	}

	public List<String> executeStringListQuery(String sql) throws SQLException {
		return execute1ArgQuery(sql, "");
	}

	public int executeUpdate(String sql) throws SQLException {
		int ret = 0;
		try {
			if (!isTransaction) {
				con = getCon();
			}
			stmt = con.createStatement();
			// The return value is the driver's affected-row count.
			ret = stmt.executeUpdate(sql);// throws SQLException

		} finally {
			if (!isTransaction) {
				close();
			} else {
				closeStatement();
			}
		}
		return ret;
	}

	public int executeInsertAutoinc(String sql) throws SQLException {
		int id = -1;
		try {
			if (!isTransaction) {
				con = getCon();
			}
			stmt = con.createStatement();
			// Outside a transaction auto-commit is on, so the insert is already stored even if no
			// generated key is found below.
			stmt.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);// throws
																		// SQLException
			rs = stmt.getGeneratedKeys();
			if (rs != null && rs.next()) {
				id = rs.getInt(1);
			} else {
				throw new NoDataFoundFoundException("Could not retreive a generated batchId!");
			}

		} finally {
			if (!isTransaction) {
				close();
			} else {
				closeStatement();
				closeResultSet();
			}
		}
		return id;

	}

	/**
	 * Commit failures roll back and return false; neither outcome closes the connection or
	 * restores auto-commit, so close() is still needed.
	 */
	public boolean commit_transaction() {
		try {
			con.commit();
		} catch (SQLException sq) {
			rollback();
			return false;
		}
		return true;
	}

	private void setDefaultValues() {
		// Clearing the flag makes the executor fetch a fresh connection per call after close().
		if (isTransaction) {
			isTransaction = false;
		}
	}

	private Connection getCon() throws SQLException {
		return DBConnectionManager.getSingleton().getConnection();
	}

	public boolean isTransaction() {
		return isTransaction;
	}

	public boolean rollback() {
		// Outside transaction mode there is nothing to undo, so it returns true without touching
		// the connection.
		if (isTransaction) {
			try {
				con.rollback();
			} catch (SQLException e) {
				log.error("E16718 : Error on rollback of transaction" + e.getMessage(), e);
				return false;
			}
		}
		return true;
	}

	public void closeWithRollBack() {
		try {
			rollback();
			// This error is logged whenever the method runs, whether or not rollback succeeded.
			log.error("E16756 : rolling back something went wrong");
		} catch (Exception e) {
			log.error("E16757 : something went wrong in cleaning the transaction.", e);
		}
		try {
			close();
		} catch (Exception e) {
			log.error("E16758 : something went wrong in closing the connection.", e);
		}
	}
	
	/**
	 * Closes in dependency order: result set, statement, then connection.
	 */
	public void close() {
		setDefaultValues();
		closeResultSet();
		closeStatement();
		closeConnection();
	}
	
	/**
	 * Leaves the rs field as it is so a returned result set reference is kept.
	 */
	public void closeButResultSet() {
		setDefaultValues();
		closeStatement();
		closeConnection();
	}
	
	/**
	 * Keeps the connection and transaction flag, for transaction-mode callers after executeQuery.
	 */
	public void closeResultSetAndStatement() {
		closeResultSet();
		closeStatement();
	}
	
	private void closeResultSet() {
		if (rs != null) {
			try {
				if(!rs.isClosed()){
				rs.close();
				}
				// The field is cleared only when closing did not throw.
				rs = null;
			} catch (SQLException e) {
				log.error("E16749 : Error closing resultset " + e.getMessage(), e);
			}
		}
	}
	
	private void closeStatement() {
		if (stmt != null) {
			try {
				stmt.close();
				stmt = null;
			} catch (SQLException e) {
				log.error("E16714 : Error closing statement " + e.getMessage(), e);
			}
		}
	}
	
	private void closeConnection() {
		if (con != null) {
			try {
				// Auto-commit is restored before the connection goes back to the manager so the
				// next user does not inherit manual-commit mode.
				if (!con.getAutoCommit()) {
					con.setAutoCommit(true);
				}
				if (isTransaction) {
					isTransaction = false;
				}
				DBConnectionManager.getSingleton().freeConnection(con);
			} catch (SQLException e) {
				log.error("E16741 : Error closing connection " + e.getMessage(), e);
			}
			// Cleared even if restoring or freeing failed, so this executor never reuses that
			// connection.
			con = null;
		}

	}

	public static Integer getNullInteger(ResultSet rs, String column) throws SQLException {
		// getString is checked first because getInt returns 0 for SQL NULL; NULL gives null, 7
		// gives 7.
		if (rs.getString(column) == null)
			return null;

		return rs.getInt(column);

	}


	public List<String> getDatabaseTables() {
		List<String> fieldNames = new ArrayList<String>();
		try {

			// Lists only base tables, not views, of the `pricer` schema.
			rs = executeQuery("SHOW FULL TABLES FROM `pricer` WHERE table_type = 'BASE TABLE';");

			while (rs.next()) {
				// add result to list
				fieldNames.add(rs.getString(1));
			}
		} catch (SQLException e) {
			// Errors are logged and not thrown, so callers get a partial or empty list.
			log.error("E80092 : Failed to retreive table names! " + e.getMessage(), e);
		} finally {
			if (!isTransaction) {
				close();
			} else {
				closeResultSet();
				closeStatement();
			}
		}
		return fieldNames;

	}

	/**
	 * Creates a list of the column names of the current result set.
	 * 
	 * @throws SQLException
	 */
	public List<String> getColumnNames() throws SQLException {
		// Reads the rs field, so a result set from executeQuery must still be open; after close()
		// rs is null.
		int colCount = rs.getMetaData().getColumnCount();

		List<String> columnNames = new ArrayList<>(colCount);
		
		for (int i = 1; i <= colCount; i++) {
			columnNames.add(rs.getMetaData().getColumnName(i));
		}	
		return columnNames;
	}
	
	public interface Populator<T> {

		/**
		 * Populate an instance of type T from supplied resultset. No rs.next is
		 * to be invoked
		 * 
		 * @see java.sql.ResultSet#next()
		 * 
		 * @param rs
		 *            result set.
		 * @return object of type T containing data from resultset.
		 */
		public T populate(ResultSet rs);

	}

	public interface ListPopulator<T> {

		/**
		 * Create a list of instances of type T from supplied resultset.
		 * 
		 * @param rs
		 *            resultset
		 * @param encoding
		 *            encoding parameters to use.
		 * @return list of object of type T
		 */
		public List<T> populate(ResultSet rs, String... encoding);

	}

	/**
	 * A non-static inner class, so each instance belongs to an executor; the carried result set is
	 * the executor's rs and is closed by that executor's close().
	 */
	@Data
	public class ResultSetWithTotalNoOfHits {

		private final int totalHits;
		private final ResultSet rs;

		@ConstructorProperties({ "totalHits", "rs" })
		public ResultSetWithTotalNoOfHits(int totalHits, ResultSet rs) {
			super();
			this.totalHits = totalHits;
			this.rs = rs;
		}

		public int getTotalHits() {
			return totalHits;
		}

		public ResultSet getRs() {
			return rs;
		}
	}

	/**
	 * Returns null outside a transaction once close() has run or before any query.
	 */
	public Connection getConnection() {
		return con;
	}

}
