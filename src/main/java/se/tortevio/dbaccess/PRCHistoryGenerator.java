/*
 * Reads every row of PRC_HISTORY through the injected IDBFactory and returns each row as a map
 * from key to column text. A connection, a statement and a result set are opened in that order and
 * released in reverse in the finally block, with the connection handed back through freeConnection
 * even after a failure. A SQLException is logged and swallowed, so the caller gets whatever rows
 * were read before it, possibly an empty list.
 */
package se.tortevio.dbaccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("PRCHistoryGenerator")
public class PRCHistoryGenerator {

	private static final Logger log = LogManager.getLogger(PRCHistoryGenerator.class);
	IDBFactory dbFactory;

	@Autowired
	public PRCHistoryGenerator(IDBFactory dbFactory) {
		this.dbFactory = dbFactory;
	}

	/**
	 * Method to get the prc history
	 * 
	 * @return List<Map<String, String>>, with the records read so far if a SQLException occurs
	 */
	public List<Map<String, String>> getPRCHistory() {
		String sqlQuery = "SELECT HISTORY_ID,AUTHOR,CREATION_DATE,CUSTOMER,REVISION,VERSION,BUILD_NUMBER,SUPPORTED_PRODUCTS,EXECUTION_DATE FROM PRC_HISTORY"
				.toUpperCase();
		// Created before the try, so a failure part-way through still returns the rows already
		// added.
		List<Map<String, String>> recordlist = new ArrayList<Map<String, String>>();
		IConnection connObj = null;
		IStatement stmtObj = null;
		ResultSet rsObj = null;
		try {
			connObj = dbFactory.createConnection();
			stmtObj = dbFactory.createStatement(connObj);
			rsObj = stmtObj.executeQuery(sqlQuery);

			while (rsObj.next()) {
				Map<String, String> record = new HashMap<String, String>();
				log.info("I30126 : Inside getPRCHistory, HISYORY_ID  " + rsObj.getString("HISTORY_ID"));
				record.put("HISTORY_ID", rsObj.getString("HISTORY_ID"));
				record.put("AUTHOR", rsObj.getString("AUTHOR"));
				// Two keys differ from their columns: CREATION_DATE is stored as PRC_CREATION_DATE
				// and EXECUTION_DATE as PRC_EXECUTION_DATE. A SQL NULL becomes a null map value.
				record.put("PRC_CREATION_DATE", rsObj.getString("CREATION_DATE"));
				record.put("CUSTOMER", rsObj.getString("CUSTOMER"));
				record.put("REVISION", rsObj.getString("REVISION"));
				record.put("VERSION", rsObj.getString("VERSION"));
				record.put("BUILD_NUMBER", rsObj.getString("BUILD_NUMBER"));
				record.put("SUPPORTED_PRODUCTS", rsObj.getString("SUPPORTED_PRODUCTS"));
				record.put("PRC_EXECUTION_DATE", rsObj.getString("EXECUTION_DATE"));
				log.info("I30127 : Inside getPRCHistory, EXECUTION DATE  " + rsObj.getString("EXECUTION_DATE"));
				recordlist.add(record);
			}
			log.info("I30128 : PRC Record " + recordlist.toString());
		} catch (SQLException se) {
			log.error("E30129 : SQLException Occured in getPRCHistory method  " + se.getMessage());
			log.debug("D30130 : SQLException Occured in getPRCHistory method  ", se);

		} finally {
			try {
				if (rsObj != null) {
					rsObj.close();
				}
				if (stmtObj != null) {
					stmtObj.close();
				}
			} catch (SQLException sqle) {
				log.error("E30133 : SQLException Occured while closing resultset in getPRCHistory method " + sqle.getMessage());
				log.debug("D30134 : SQLException Occured while closing resultset in getPRCHistory method ", sqle);
			}
			// Runs outside the inner try, so the connection goes back even if closing the result
			// set or statement failed; DBFactory accepts a null connObj left by a failed
			// createConnection.
			dbFactory.freeConnection(connObj);
		}
		return recordlist;
	}
}
