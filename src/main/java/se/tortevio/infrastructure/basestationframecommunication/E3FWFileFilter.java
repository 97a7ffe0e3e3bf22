package se.tortevio.infrastructure.basestationframecommunication;

import java.io.File;
import java.util.regex.Pattern;

/**
 * File name filter for e3 hex files where file names should match to following pattern: BSE3_[A-Z]\d{6}5048\d{6}.hex
 * 
 */
public class E3FWFileFilter extends AbsFWFileFilter {

	public E3FWFileFilter() {
		PATTERN = Pattern.compile("BSE3_[A-Z]\\d{6}5048\\d{6}.hex"); 
	}

	@Override
	public int getSoftwareVersion(File file) {
		String filename = file.getName();
		// For the 26-character names the pattern allows, this takes characters 17 to 20: the last
		// six digits minus their first and last.
		return Integer.parseInt(filename.substring(filename.length()-9, filename.indexOf(".")-1),16);
	}
}
