/*
 * Picks data files announced by flag files. A flag file is a name matching the configured regex,
 * and its data files are the other files sharing its base name. The picker remembers the selected
 * flag between calls: while data files for it remain, each call returns the oldest one. Once none
 * are left, the flag file is deleted and a new flag is chosen. Unlike the plain data file picker,
 * it does not wait for a file's size to settle.
 */
package se.tortevio.textfileadaptor;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class FlagFilePicker implements IFilePicker {

	private static final Logger log = LogManager.getLogger(FlagFilePicker.class);
	/**
	 * State kept across calls; null means no flag is selected.
	 */
	private File flagFileUnderProcess;

	@Override
	public File getNextDataFile(String filePath, String fileNameRegex) {
            if (flagFileUnderProcess != null) {
                    File[] dataFiles = getDataFiles(filePath, flagFileUnderProcess);
                    if (dataFiles != null) {
                            return getEarliestCreatedFile(dataFiles);
                    } else {
                            // The flag is cleared whether or not deletion worked, so a flag file
                            // that could not be deleted may be picked again on a later scan.
                            boolean wasDeleted = flagFileUnderProcess.delete();
                            if (wasDeleted) {
                                    log.info("I52014 : Flag File "
                                                    + flagFileUnderProcess.getName() + " deleted successfully");
                            } else {
                                    log.error("E52078 : Flag File "
                                                    + flagFileUnderProcess.getName() + " could not be deleted");
                            }
                            flagFileUnderProcess = null;
                    }
            }
            // get any flag file in the directory
            FilenameFilter filenameFilter = new FlagFileNameFilter(fileNameRegex);
            File fileDirectory = new File(filePath);
            File[] filesMatchingRegex = fileDirectory.listFiles(filenameFilter);
            if (filesMatchingRegex == null || filesMatchingRegex.length == 0) {
                    return null;
            } else {
                    flagFileUnderProcess = getEarliestCreatedFile(filesMatchingRegex);
                    log.info("I52037 : Flag File selected " + flagFileUnderProcess.getName());
                    // get any data file associated with the flag file in the
                    // directory
                    File[] dataFiles = getDataFiles(filePath, flagFileUnderProcess);
                    // A newly selected flag with no data files yet returns null but stays
                    // selected, so the next call deletes it if its data files still have not
                    // appeared.
                    return (dataFiles == null) ? null : getEarliestCreatedFile(dataFiles);

	}

	}

	private File[] getDataFiles(String filePath, File flagFile) {
		String flagFileName = flagFile.getName();
		String baseNameFlagFile;
		if (flagFileName.contains(".")) {
			baseNameFlagFile = flagFileName
					.substring(0, flagFileName.lastIndexOf('.'));
		} else {
			baseNameFlagFile = flagFileName;
		}
		// For flag "batch.flg" the base is "batch" and the regex batch\..* matches "batch.txt"; a
		// flag without a dot uses its whole name as base, and the flag file itself is excluded by
		// name.
		String dataFileNameRegex = baseNameFlagFile + "\\..*";
		FilenameFilter filenameFilter = new DataFileNameFilter(
				dataFileNameRegex, flagFileName);
		File fileDirectory = new File(filePath);
		File[] filesMatchingRegex = fileDirectory.listFiles(filenameFilter);
		if (filesMatchingRegex == null || filesMatchingRegex.length == 0) {
			return null;
		} else {
			return filesMatchingRegex;
		}
	}

	private File getEarliestCreatedFile(File[] files) {
		File earliestCreatedFile = files[0];
		for (int i = 1; i < files.length; i++) {
			// Uses last modified time, and on ties the first listed file is kept.
			if (files[i].lastModified() < earliestCreatedFile.lastModified()) {
				earliestCreatedFile = files[i];
			}
		}
		return earliestCreatedFile;
	}

	private static class FlagFileNameFilter implements FilenameFilter {

		private final String fileNameRegex;

		FlagFileNameFilter(String fileNameRegex) {
			this.fileNameRegex = fileNameRegex;
		}

		@Override
		public boolean accept(File dir, String name) {
			boolean accept = Pattern.matches(fileNameRegex, name);
			return accept;
		}

	}

	private class DataFileNameFilter implements FilenameFilter {

		private final String fileNameRegex;
		private final String flagFileName;

		DataFileNameFilter(String fileNameRegex, String flagFileName) {
			this.fileNameRegex = fileNameRegex;
			this.flagFileName = flagFileName;
		}

		@Override
		public boolean accept(File dir, String name) {
			boolean acceptDataFile = !name.equals(flagFileName)
					&& Pattern.matches(fileNameRegex, name);
			return acceptDataFile;
		}

	}

}
