/*
 * Keeps one restart counter per server in a properties file whose name is built from the server id
 * and resolved against the working directory. The constructor creates the file when it is absent
 * and loads it into properties. getRestartCount reads only that in-memory copy, while
 * setRestartCount updates it and rewrites the file. I/O failures are logged rather than thrown, so
 * a failed load leaves the properties empty and the count reads 0.
 */
package se.tortevio.infrastructure.basestationframecommunication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Basestation restart server configuration file manager.
 */
public class RestartServerConfig {
	private static final Logger log = LogManager.getLogger(RestartServerConfig.class);
	private static final String RESTART_COUNT_KEY = "SERVER_RESTART_COUNT";

	Properties properties = new Properties();
	private String fileName = null;

	/**
	 * Initialize the basestation restart server  configuration file manager. 
	 * @param serverId The identity of the server.
	 */
	public RestartServerConfig(String serverId){

		try {
			// With id "7" this is PricerServer_7.properties in the working directory.
			fileName = "PricerServer_"+serverId+".properties";	
			// Creating an empty file first lets load read nothing on a first start instead of
			// failing.
			if(!new File(fileName).exists()) {
				new File(fileName).createNewFile();
			}
			properties.load(new FileInputStream(fileName));
		} catch (FileNotFoundException e) {
			log.error("E14232 : Exception: " + e.getMessage(), e);
		} catch (IOException e) {
			log.error("E14233 : Exception: " + e.getMessage(), e);		
		} 

	}

	/**
	 * @return restart count
	 */
	public int getRestartCount(){
		// A missing key, as in a freshly created empty file, counts as 0.
		if(properties.getProperty(RESTART_COUNT_KEY) == null) return 0;
		return Integer.parseInt(properties.getProperty(RESTART_COUNT_KEY));
	}

	/**
	 * Stores the restart count in the configuration file.
	 * @param initialCount
	 */
	public void setRestartCount(int initialCount) {
		try {
			// The count is stored as a decimal string, e.g. 3 as "3", so getRestartCount can parse
			// it back.
			properties.put(RESTART_COUNT_KEY, Integer.toString(initialCount));
			// Rewrites the whole file, with the key name as its header comment.
			properties.store(new FileOutputStream(fileName), RESTART_COUNT_KEY);
		} catch (FileNotFoundException e) {
			log.error("E14234 : Exception: " + e.getMessage(), e);
		} catch (IOException e) {
			log.error("E14235 : Exception: " + e.getMessage(), e);
		}
		
	}

}
