/*
 * Reads a text stream of "key:value" lines into a map while the object is being constructed. Blank
 * lines and lines without a colon are skipped. Read failures are logged rather than thrown, which
 * leaves whatever was parsed before the failure.
 */
package se.tortevio.prc_new.installer.compability;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import lombok.Getter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigurationInfo {
	private static final Logger log = LogManager.getLogger(ConfigurationInfo.class);
	
	private InputStream fileInputStream;
	@Getter
	private HashMap<String, String> keyValueMap;
	
	/**
	 * Parsing runs inside the constructor, so the map that getKeyValueMap returns is already
	 * filled once construction returns.
	 */
	public ConfigurationInfo(InputStream fileInputStream) {
		keyValueMap = new HashMap<>();
		this.fileInputStream = fileInputStream;
		parseConfigurationInfo();
	}

	private void parseConfigurationInfo() {

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
			String line = reader.readLine();
			while (line != null) {
				if (line.length() == 0) {
					line = reader.readLine();
					continue;
				}
				parseLine(line);
				//go to next line
				line = reader.readLine();
			}
		} catch (FileNotFoundException ex) {
			log.error("L45228 : File Not Found Exception in ConfigurationInfo {}", ex.getMessage());
		} catch (IOException ioe) {
			log.error("L45229 : I/O Exception in ConfigurationInfo {}", ioe.getMessage());
		} catch (Exception e) {
			log.error("L45230 : Exception in ConfigurationInfo {}", e.getMessage());
		}
	}

	private void parseLine(String line) {
		if (line != null && line.contains(":")) {
			// The limit of -1 keeps trailing empty strings, so "Key:" gives an empty value rather
			// than a one-element array.
			String[] keyValueList = line.split(":", -1);
			if (keyValueList[1] == null) {
				keyValueList[1] = " ";
			}
			// For the "Supported products" key, a value of "A,B" is stored as "A, B"; the key
			// itself is stored untrimmed.
			if(keyValueList[0].trim().equals("Supported products")) {
				keyValueList[1]= keyValueList[1].replaceAll(",",", ");
			}
			// A repeated key keeps the value from its last line.
			keyValueMap.put(keyValueList[0], keyValueList[1]);
		}
	}
	
}
