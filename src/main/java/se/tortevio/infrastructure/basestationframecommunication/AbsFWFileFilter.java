package se.tortevio.infrastructure.basestationframecommunication;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filter to find the actual firmware files based on the file name pattern.
 * checks the file name pattern and compares the softwareVersion of the files.
 */
public abstract class AbsFWFileFilter implements FileFilter, Comparator<File> {

	/**
	 * Each subclass must set this in its constructor. accept dereferences it and fails while it is
	 * null.
	 */
	protected Pattern PATTERN = null; 

	@Override
	public boolean accept(File file) {
		boolean isFileNameCorrect = true;
		String filename = file.getName();

		Matcher matcher = PATTERN.matcher(filename);
		if (!matcher.matches()) {
			isFileNameCorrect = false;
		}
		return isFileNameCorrect;
	}
	/**
	 * Parses the software version from the firmware file.
	 * 
	 * @param file
	 * @return parsed software version (read as hex) from the file name
	 */
	public abstract int getSoftwareVersion(File file);
	
	/**
	 * Parses the software version from a software id string.
	 * 
	 * @param software String whose characters 12 to 16 hold the version
	 * @return parsed software version (read as hex) from the software id string
	 */
	public int getSoftwareVersion(String software) {
		// Reads characters 12 to 15 as hex. Ids shorter than 16 characters throw
		// StringIndexOutOfBoundsException, which FindNewFirmwareVersion catches.
		return Integer.parseInt(software.substring(12,16),16);
	}

	@Override
	public int compare(File file, File file1) {
		// Sorts ascending by version, so a sorted array ends with the newest file. Four hex digits
		// cannot overflow the subtraction.
		return getSoftwareVersion(file) - getSoftwareVersion(file1);
	}
}
