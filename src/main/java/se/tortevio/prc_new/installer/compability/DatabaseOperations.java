/*
 * Deletes or runs the SQL scripts found in the "Database Scripts" folder of an install directory.
 * Running sorts the names so that .bak files come first. It then passes each script to
 * SQLScriptFileExecutor and stops at the first failure.
 */
package se.tortevio.prc_new.installer.compability;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatabaseOperations {

	private static final Logger log = LogManager.getLogger(DatabaseOperations.class);
	
	/**
	 * Deletes each entry in the folder; a missing folder does nothing, and any exception is
	 * logged, not thrown.
	 */
	public void deleteDatabaseScripts(String installDir) {
		try {
			File databaseScripts = new File(installDir + File.separator + "Database Scripts");
			if (databaseScripts.exists()) {
				String[] allentries = databaseScripts.list();
				if (allentries != null) {
					for (String entry : allentries) {
						new File(FilenameUtils.separatorsToSystem(databaseScripts + File.separator + entry)).delete();
					}
				}
			}
			log.info("L45233 : delete DatabaseScript is executed successfully");
		} catch (Exception e) {
			log.error("L45234 : delete DatabaseScript {}", e.getMessage());
		}
	}
	
	//Method executes Database scripts and returns true if all scripts executed successfully else false
	public boolean executeDatabaseScripts(String installDir) {
		final String databaseScriptDir = installDir + File.separator + "Database Scripts";
		String[] databaseScriptNames = new File(databaseScriptDir).list();
		final SQLScriptFileExecutor executor = new SQLScriptFileExecutor();
		// A missing or empty folder counts as success.
		if(databaseScriptNames == null || databaseScriptNames.length == 0)
		  return true;
	    databaseScriptNames = sortFilesOrder(databaseScriptNames);
		for (String file : databaseScriptNames) {
			if (executor.executeScript(databaseScriptDir + File.separator + file)) {
				log.info("L45235 : Successfully executed {}", file);
			} else {
				log.error("L45236 : Some of the SQLs have failed to execute in {}", file);
				// Scripts that come after a failing one are not run.
				return false;
			}
		}
		return true;
	}

	/**
	 * Sorts case-insensitively in place, then moves each .bak name to index 0 by shifting the
	 * earlier names one slot right. For a.sql, b.bak, c.bak this gives b.bak, a.sql, c.bak after
	 * index 1, then c.bak, b.bak, a.sql after index 2, so the .bak files lead in reverse sorted
	 * order.
	 */
	private String[] sortFilesOrder(String[] databaseScriptNames) {
	    Arrays.sort(databaseScriptNames, String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < databaseScriptNames.length; i++) {
          //find .bak file and get it copied to array first location
          String lastString = databaseScriptNames[i];
           if (databaseScriptNames[i].toUpperCase().endsWith(".bak".toUpperCase())) {
             for (int j = 0; j < i; j++) {
                 databaseScriptNames[i - j] = databaseScriptNames[i - j - 1];
             }
             databaseScriptNames[0] = lastString;
          }
        }
        return databaseScriptNames;
   }
}
