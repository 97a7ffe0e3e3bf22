/*
 * Loads database settings from an XML file in the config folder via JAXB, applies user and
 * password overrides from environment variables, and exposes the result through a static
 * singleton. The constructor sets the singleton. getDatabaseConfiguration and getDatabaseBackUpDir
 * return null until a load has succeeded. A database name passed to setDatabase is kept statically
 * and reapplied to instances built later.
 */
package se.tortevio.dbaccess;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.FilenameUtils;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.settings.DatabaseConfiguration;

public class DBConfigController {
	private static DBConfigController singleton;

	private DatabaseConfiguration dbConfig = null;
	private boolean isLoaded = false;
	private static String database;

	public DBConfigController() throws InitializationException {
		// Assigned before loading, so after a failed load getSingleton still returns this
		// instance, and its configuration getter yields null.
		singleton = this;

		String sDBConfigPath = R3ServerFileUtil.R3Folder.CONFIG.getAbsolutePath() + File.separator + "DatabaseConfiguration.xml";
		try {

			if (dbConfig == null) {
				JAXBContext oContext = JAXBContext.newInstance("se.tortevio.settings");
				dbConfig = (DatabaseConfiguration) oContext.createUnmarshaller()
						.unmarshal(new File(FilenameUtils.separatorsToSystem(sDBConfigPath)));
				
				// A file value is replaced only when the variable is set; an empty value still
				// overrides it.
				if (System.getenv("PRICER_STORE_DB_USER") != null) {
					dbConfig.getDatabaseParameters().setUser(System.getenv("PRICER_STORE_DB_USER"));
				}
				
				if (System.getenv("PRICER_STORE_DB_PASSWORD") != null) {
					dbConfig.getDatabaseParameters().setPassword(System.getenv("PRICER_STORE_DB_PASSWORD"));
				}
				
				isLoaded = true;
				
				// Reapplies a name stored by an earlier setDatabase call.
				if (database != null) {
					dbConfig.getDatabaseParameters().setDatabase(database);
				}
			}
		} catch (JAXBException e) {
			throw new InitializationException("Unable to read db configuration. System halting. Message: "
					+ e.getMessage() + " Trying to read file: " + sDBConfigPath);
		}
	}
	
	public static DBConfigController getSingleton() {
		return singleton;
	}

	public synchronized DatabaseConfiguration getDatabaseConfiguration() {
		if (isLoaded) {
			return dbConfig;
		}
		return null;
	}

	/**
	 * @return correct directory for filesystem usage
	 */
	public String getDatabaseBackUpDir() {
 		if (isLoaded) {
 			String filePath = FilenameUtils.separatorsToSystem(dbConfig.getDatabaseBackup().getDatabaseBackupFullFilePath());
 			// With Windows separators, 'd:/backup/db.bak' becomes 'd:\backup\db.bak' and the
 			// method returns 'd:\backup'.
 			int index = filePath.lastIndexOf(File.separator);
 			if (index == -1) {
 				// No separator, the path is the directory itself
 				return filePath;
 			}
 			String dir = filePath.substring(0, index);
 			return dir;
 		} else
 			return null;
 	}

	/**
	 * Needs a loaded configuration, or dbConfig is null here; the name is also stored statically
	 * for instances built later.
	 */
	public void setDatabase(String database) {
		DBConfigController.database = database;
		dbConfig.getDatabaseParameters().setDatabase(DBConfigController.database);
	}
	
	public int getNumRetryConnLost() {
		// Throws a NullPointerException when the configuration did not load.
		return getDatabaseConfiguration().getDatabaseParameters().getNumRetryConnLost();
	}

}
