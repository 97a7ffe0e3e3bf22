/*
 * Each call to scanForFile runs one scan for the current configuration. It reads the
 * configuration, turns its name pattern into a regular expression, optionally downloads matching
 * files over FTP into the scan folder, and then asks a picker for the next file. One data picker
 * serves all configurations. Flag file pickers are kept per tab id and reused across calls, so any
 * state a picker holds survives between scans.
 */
package se.tortevio.textfileadaptor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Picks the next data file for the current text adaptor configuration. Files are first fetched
 * from the FTP server when the configuration scans one; the scan folder is then searched for a
 * data file, or for a flag file and its data files.
 */
class FileScanner {

	private static final Logger log = LogManager.getLogger(FileScanner.class);

	private final IFilePicker dataFilePicker = new DataFilePicker();
	/**
	 * One flag file picker per configuration tab, since each holds the flag file it works on.
	 */
	private final Map<Integer, IFilePicker> flagFilePickers = new HashMap<>();
	private final FtpFileDownloader ftpFileDownloader = new FtpFileDownloader();

	/**
	 * @return the next data file of the current configuration, or null when there is none
	 */
	File scanForFile() {
		// Read anew on every call, so a change of the current configuration takes effect at the
		// next scan.
		ConfigData config = Configuration.getCurrentConfigData();
		String fileNameRegex = convertPatternToRegexp(config.getFileNamePattern());
		// Chooses both the picker and whether the FTP download brings data files along with the
		// flag files.
		boolean flagFiles = config.getFileType() == Configuration.FLAGFILE;

		if (config.getScanMethod() == Configuration.SCANMETHODFTPSERVER) {
			// Flag files bring their data files, which share the flag file's base name.
			boolean downloaded = ftpFileDownloader.downloadFiles(config.getScanFolderPath(), fileNameRegex,
					config.getFtpDirectory(), config.getFtpUsername(), config.getFtpPassword(), flagFiles);
			// Only the result is logged. The scan continues even when nothing was downloaded,
			// using whatever files are already in the folder.
			log.debug("L52087 : Files downloaded from {}: {}", config.getFtpDirectory(), downloaded);
		}

		IFilePicker picker = dataFilePicker;
		if (flagFiles) {
			// Created on the first flag file scan of a tab and kept afterwards, so later calls for
			// that tab reach the same picker.
			picker = flagFilePickers.computeIfAbsent(config.getTabId(), id -> new FlagFilePicker());
		}
		// Both modes search the same folder with the same regex; only the picker differs.
		return picker.getNextDataFile(config.getScanFolderPath(), fileNameRegex);
	}

	/**
	 * Turns a file name pattern with the wildcards '*' (any characters) and '?' (one character)
	 * into a regular expression; every other character matches itself. "items_*.txt" gives
	 * "\Qitems_\E.*\Q.txt\E".
	 */
	static String convertPatternToRegexp(String pattern) {
		StringBuilder regexp = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		// Literal characters are gathered into runs and each run is quoted as one block, so regex
		// characters such as '.' match only themselves. A null pattern throws NullPointerException
		// here.
		for (char c : pattern.toCharArray()) {
			if (c == '*' || c == '?') {
				// The pending literal must be flushed before the wildcard is appended, or the
				// characters would come out of order.
				if (literal.length() > 0) {
					regexp.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				// For "a?b": 'a' is flushed as \Qa\E, '?' adds '.', and the trailing 'b' then
				// gives \Qb\E, so the result is \Qa\E.\Qb\E.
				regexp.append(c == '*' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		// Flushes a trailing literal that no wildcard followed; an empty pattern yields an empty
		// string.
		if (literal.length() > 0) {
			regexp.append(Pattern.quote(literal.toString()));
		}
		return regexp.toString();
	}
}
