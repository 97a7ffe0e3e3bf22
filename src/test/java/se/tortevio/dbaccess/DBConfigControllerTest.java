/*
 * Creates DBConfigController with no setup, reads the database configuration it loads by default,
 * and checks the address, port, backup count and backup folder against the shipped values.
 */
package se.tortevio.dbaccess;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import se.tortevio.settings.DatabaseParameters;

public class DBConfigControllerTest {

    @Test
    public void readsTheShippedDatabaseConfiguration() throws Exception {
        DBConfigController controller = new DBConfigController();
        DatabaseParameters parameters = controller.getDatabaseConfiguration().getDatabaseParameters();
        assertEquals("//127.0.0.1", parameters.getDatabaseAddress());
        assertEquals(3306, parameters.getPort());
        assertEquals(5, controller.getDatabaseConfiguration().getDatabaseBackup().getNumberOfBackupsSaved());
        // Separators are turned into '/' so that the relative folder compares equal on any
        // platform.
        assertEquals("backup", controller.getDatabaseBackUpDir().replace(File.separatorChar, '/'));
    }
}
