/*
 * Loads every KEY_NAME/VALUE row of the SYSTEMPARAMETER table into one map when the cache asks for
 * an entry, so the whole table is cached as one value. createEntry checks only that the key is a
 * String and otherwise ignores it. It borrows a connection from DBConnectionManager, reads all
 * rows, and hands the connection back in the finally block.
 */
package se.tortevio.dbaccess.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import net.sf.ehcache.constructs.blocking.CacheEntryFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.dbaccess.DBConnectionManager;

public class SystemParameterEntryFactory implements CacheEntryFactory {
    private static final Logger log = LogManager.getLogger(SystemParameterEntryFactory.class);

    @Override
    public Object createEntry(Object o) throws Exception {
        log.trace("L36481 : CacheEntryFactory, reloading for key: " + o.toString());
        // The exact class is compared, so any non-String key is rejected with
        // IllegalArgumentException before the database is touched.
        if (o.getClass() != String.class) {
            log.error("E36490 : String argument required. Type:" + o.getClass());
            throw new IllegalArgumentException("String argument required.");
        }

        Map<String, String> map = new HashMap<>();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String sql = "SELECT KEY_NAME, VALUE FROM SYSTEMPARAMETER";
        log.trace("L36495 : getSubsystemParameters: sql: " + sql);
        try {
            conn = DBConnectionManager.getSingleton().getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                // When a KEY_NAME appears twice, the row read last wins.
                map.put(rs.getString(1), rs.getString(2));
            }
        } catch (SQLException e) {
            log.error("E36491 : Exception in SystemParameterDBManager getSubsystemParameters method for  : " + e.getMessage());
            log.debug("D36492 : Exception in SystemParameterDBManager  ", e);
            // The exception is rethrown after logging, so the cache gets no entry; the finally
            // block still releases everything.
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                log.error("E36493 : Exception in closing Resultset & Statement " + e.getMessage());
                log.debug("D36494 : Tracing the error occurred in closing Resultset & Statement", e);
            }

            // The connection is freed even when closing the result set or statement failed.
            if (conn != null) {
                DBConnectionManager.getSingleton().freeConnection(conn);
            }
        }
        return map;
    }
}
