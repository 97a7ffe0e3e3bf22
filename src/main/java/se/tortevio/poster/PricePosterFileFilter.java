package se.tortevio.poster;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.tortevio.infrastructure.basestationframecommunication.AbsFWFileFilter;

/**
 * File name filter for poster firmware archives, named PricePoster-MAJOR.MINOR.tar.gz, e.g.
 * PricePoster-1.12.tar.gz. A poster reports its version as MAJOR.MINOR, e.g. "0.1".
 */
public class PricePosterFileFilter extends AbsFWFileFilter {

	private static final Pattern VERSION = Pattern.compile("(\\d{1,4})\\.(\\d{1,4})");

	public PricePosterFileFilter() {
		PATTERN = Pattern.compile("PricePoster-\\d{1,4}\\.\\d{1,4}\\.tar\\.gz");
	}

	@Override
	public int getSoftwareVersion(File file) {
		String filename = file.getName();
		return getSoftwareVersion(filename.substring(filename.indexOf('-') + 1, filename.length() - ".tar.gz".length()));
	}

	/**
	 * MAJOR.MINOR as MAJOR * 10000 + MINOR, so 1.12 is newer than 1.9; -1 for a version in another
	 * form, such as "unknown".
	 */
	@Override
	public int getSoftwareVersion(String software) {
		Matcher matcher = VERSION.matcher(software);
		if (!matcher.matches()) {
			return -1;
		}
		return Integer.parseInt(matcher.group(1)) * 10000 + Integer.parseInt(matcher.group(2));
	}
}
