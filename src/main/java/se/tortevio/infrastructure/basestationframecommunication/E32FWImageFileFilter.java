package se.tortevio.infrastructure.basestationframecommunication;

import java.io.File;
import java.util.regex.Pattern;

/**
 * File name filter for e32. where the files are converted to zip file and should end with -NNNN 
 * such that the following pattern must match: ((BSE32)|(HSBS))FW-\d{4}.zip</br>
 * </br>
 * e.g. HSBSFW-0011.zip or BSE32FW-0018.zip
 * 
 */
public class E32FWImageFileFilter extends AbsFWFileFilter {
	
	public E32FWImageFileFilter() {
		PATTERN = Pattern.compile("((BSE32)|(HSBS))FW-\\d{4}.zip");
	}

	@Override
	public int getSoftwareVersion(File file) {
		String filename = file.getName();
		// Parses the digits between the first '-' and the first '.' as hex, e.g. HSBSFW-0011.zip
		// gives 0x0011 = 17.
		return Integer.parseInt(filename.substring(filename.indexOf("-")+1, filename.indexOf(".")),16);
	}

}
