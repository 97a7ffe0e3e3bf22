/*
 * Allocates one-byte preload key codes (0 to 255) per timestamp string and mirrors each allocation
 * in the PRELOADKEYCODES table. initialize must be called before getKeyCode, because the set of
 * free codes is null until loadKeyCodes runs. getKeyCode reuses the code already held by a
 * timestamp, or takes a free one and inserts it. When all 256 codes are taken, it deletes expired
 * rows, reloads, and retries. The returned value puts a page-dependent prefix in the high byte.
 */
package se.tortevio.pricerlabel.dm;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.util.DateUtil;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.IPreparedStatement;
import se.tortevio.dbaccess.QueryExecutor;

@Service("PreloadKeyCodes")
public class PreloadKeyCodes {

	private static final Logger logger = LogManager.getLogger(PreloadKeyCodes.class);

	/**
	 * Filled from the table on load and by each new allocation. loadKeyCodes overwrites entries
	 * with matching keys but removes none.
	 */
	private final Map<String, Integer> keyCodesByTimestamp = new HashMap<>();

	private HashSet<Integer> availableKeyCodes;

	private IDBFactory dbFactory;

	@Autowired
	protected PreloadKeyCodes(IDBFactory factory) {
		dbFactory = factory;
	}

	public void initialize() {
		loadKeyCodes();
	}

	private void loadKeyCodes() {

		// Starts from all 256 codes free, then removes every code already present in the table.
		availableKeyCodes = new HashSet<>();
		for (int i = 0; i < 256; i++) {
			availableKeyCodes.add(i);
		}

		try (QueryExecutor executor = new QueryExecutor()) {
			ResultSet rs = executor.executeQuery("SELECT TIMESTAMP, KEYCODE FROM PRELOADKEYCODES");
			while (rs.next() == true) {

				// Map keys are the DateUtil string form of the stored timestamp. Lookups in
				// getKeyCode match only if callers pass the same format.
				String time = DateUtil.getDateStringFromDate(rs.getTimestamp("TIMESTAMP"));
				Integer keyCode = rs.getInt("KEYCODE");
				availableKeyCodes.remove(keyCode);
				keyCodesByTimestamp.put(time, keyCode);
			}
		} catch (SQLException e) {
			logger.error("E43737 : Error in initializing the PreloadKeyCodes ", e); // $NON-NLS-1$
		}
	}

	/**
	 * Frees codes by deleting rows whose timestamp is earlier than the database's current time.
	 * The in-memory set is then rebuilt from what remains, even if the delete failed.
	 */
	private void freeExpiredKeyCodes() {

		try (QueryExecutor executor = new QueryExecutor()) {
			String query = "DELETE FROM PRELOADKEYCODES WHERE TIMESTAMP < NOW()";
			executor.executeUpdate(query);
		} catch (SQLException e) {
			logger.error("E43898 : Error while freeing key codes for preload ", e); // $NON-NLS-1$
		}

		loadKeyCodes();
	}

	/**
	 * Synchronized because the map and set are shared mutable state across callers.
	 */
	public synchronized int getKeyCode(String timestamp, int page) throws PreloadKeyCodeNotAvailableException {

		int keyCode;

		if (keyCodesByTimestamp.containsKey(timestamp)) {
			keyCode = keyCodesByTimestamp.get(timestamp).intValue();
		} else {

			if (availableKeyCodes.size() > 0) {
				// Takes whichever free code the HashSet iterator returns first. The order is not
				// guaranteed.
				Integer newKeyCode = availableKeyCodes.iterator().next();
				availableKeyCodes.remove(newKeyCode);
				keyCodesByTimestamp.put(timestamp, newKeyCode);
				insertKeyCode(newKeyCode.intValue(), timestamp);
				keyCode = newKeyCode;
			} else {
				// When the set is exhausted, expired rows are freed. The method recurses only if
				// that released at least one code, otherwise it throws.
				freeExpiredKeyCodes();
				if (availableKeyCodes.size() > 0) {
					return getKeyCode(timestamp, page);
				}
				throw new PreloadKeyCodeNotAvailableException("There is no key code avialable for preloading for timestamp " + timestamp);
			}
		}

		// The low byte is the allocated code and the high byte depends on the page. Example: code
		// 5 on page 0 gives 0xff00 | 5 = 0xff05, and on page 1 gives (0xff00 - 256) | 5 = 0xfe05.
		keyCode = (0xff00 - page * 256) | keyCode;

		return keyCode;
	}

	/**
	 * Persists an allocation. SQL errors are only logged, so the in-memory allocation stands even
	 * when the insert fails.
	 */
	private void insertKeyCode(int keyCode, String timestamp) {
		String query = "INSERT INTO PRELOADKEYCODES( TIMESTAMP, KEYCODE ) VALUE ( ?, ? )";

		IConnection conn = null;
		IPreparedStatement ps = null;
		try {
			conn = dbFactory.createConnection();
			ps = dbFactory.createPreparedStatement(query, conn);
			ps.setString(1, timestamp);
			ps.setInt(2, keyCode);
			ps.execute();
			ps.close();
		} catch (SQLException e) {
			logger.error("E43736 : Error in inserting preload keycode", e);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				logger.error("E43934 : Failed to close jdbc resources.", e);
			}
			// Runs in finally, so the connection is returned on both success and failure.
			dbFactory.freeConnection(conn);
		}
	}
}
