package se.tortevio.infrastructure.basestationframecommunication;

import java.io.File;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.util.R3ServerFileUtil;

public class FindNewFirmwareVersion {

	private static final Logger logger = LogManager.getLogger(FindNewFirmwareVersion.class);
	
	private AbsFWFileFilter  filter = null; 
	
	public FindNewFirmwareVersion(AbsFWFileFilter filter) {
		this.filter = filter;
	}
	
	/** Scan the hex files folder to check if there exists a new firmware version or not, if so return the firmware file.
	 *  it finds the latest firmware version after filtering the list of files
	 *  
	 * @param softwareId the current software id
	 * @return absolute path of the newest firmware file if it is newer than the current version, otherwise null.
	 */
	public String findLatestFirmware( String softwareId) {

		File firmwareFile = null;
		File firmwareFileFolder = new File(R3ServerFileUtil.R3Folder.HEXFILES.getAbsolutePath());

		try {
			// The current version is read from the id before the folder is listed. A null id
			// throws here and is not caught.
			int currentVersion = filter.getSoftwareVersion(softwareId);
			
			if (currentVersion == -1)	return null;
			
			// listFiles returns null when the folder is missing or unreadable, which counts as no
			// newer firmware.
			File[] list = firmwareFileFolder.listFiles(filter);
			if(list != null && list.length > 0) {
				Arrays.sort(list, filter);
				firmwareFile = list[list.length-1];
				// Only a strictly higher version is returned. An equal one counts as already
				// installed.
				if (filter.getSoftwareVersion(firmwareFile) <= currentVersion) 
					firmwareFile = null;
			}
			if(firmwareFile == null) return null;

		} catch (StringIndexOutOfBoundsException sioobe){
			// Only ids too short for the version slice end here; other parse errors propagate.
			logger.error("E90188 : software id format is wrong: {} {}",softwareId,sioobe.getMessage());
			return null;
		}

		return firmwareFile.getAbsolutePath();
	}
}
