/*
 * Runs SQL scripts through SQLScriptFileExecutor against a live MariaDB and checks the rows left
 * in one test table. Each script goes to a temporary file, which is deleted even if execution
 * throws, and values() reads the rows back sorted and joined with |. After all tests the header
 * runs once more, leaving the table empty, and the connection manager is uninitialised.
 */
package se.tortevio.prc_new.installer.compability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.tortevio.dbaccess.DBConfigController;
import se.tortevio.dbaccess.DBConnectionManager;

/**
 * Needs the MariaDB of config/DatabaseConfiguration.xml; the scripts select its database "test".
 */
public class SQLScriptFileExecutorTest {

    /**
     * The semicolon inside the leading -- comment must not end a statement; every script starts
     * with this header, so each test begins on a newly created, empty table.
     */
    private static final String HEADER = "-- dump; of the test table\n"
            + "USE test;\n"
            + "DROP TABLE IF EXISTS `script_executor_test`;\n"
            + "CREATE TABLE `script_executor_test` (`V` varchar(40));\n";

    @BeforeClass
    public static void selectTestDatabase() throws Exception {
        new DBConfigController().setDatabase("test");
    }

    @AfterClass
    public static void dropTable() throws Exception {
        run(HEADER);
        DBConnectionManager.getSingleton().uninit();
    }

    @Test
    public void semicolonsInQuotesAndCommentsDoNotSplitStatements() throws Exception {
        // The second value uses a backslash-escaped quote and holds a semicolon and double quotes,
        // and the # comment line holds a semicolon too; sorted, the rows read a;b then it's;
        // "fine".
        assertTrue(run(HEADER + "INSERT INTO `script_executor_test` VALUES ('a;b'),\n('it\\'s; \"fine\"');\n"
                + "# done;\n"));
        assertEquals("a;b|it's; \"fine\"", values());
    }

    @Test
    public void aFailingStatementFailsTheScriptButTheRestStillRuns() throws Exception {
        // The insert into a missing table makes executeScript return false, but the next statement
        // still runs, so the table holds the single row after.
        assertFalse(run(HEADER + "INSERT INTO `no_such_table` VALUES (1);\n"
                + "INSERT INTO `script_executor_test` VALUES ('after');\n"));
        assertEquals("after", values());
    }

    private static boolean run(String script) throws Exception {
        File file = File.createTempFile("script", ".sql");
        try {
            Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
            return new SQLScriptFileExecutor().executeScript(file.getPath());
        } finally {
            file.delete();
        }
    }

    private static String values() throws Exception {
        Connection con = DBConnectionManager.getSingleton().getConnection();
        try (Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT V FROM script_executor_test ORDER BY V")) {
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            return String.join("|", values);
        } finally {
            DBConnectionManager.getSingleton().freeConnection(con);
        }
    }
}
