/*
 * Picks the data file to process from a scan folder. Among the files whose names fully match the
 * regex it takes the one with the oldest modification time. It then blocks until that file's size
 * has stopped changing, so a file still being copied in is not returned.
 */
package se.tortevio.textfileadaptor;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class DataFilePicker implements IFilePicker {
	
	private static final Logger log = LogManager.getLogger(DataFilePicker.class);

	@Override
	public File getNextDataFile(String scanFolder, String fileNameRegex) {
		FilenameFilter filenameFilter = new DataFileNameFilter(fileNameRegex);
		File fileDirectory = new File(scanFolder);
		File[] filesMatchingRegex = fileDirectory.listFiles(filenameFilter);
		// listFiles gives null when the folder is missing or cannot be read; that and an empty
		// match both mean there is nothing to process.
		if (filesMatchingRegex == null || filesMatchingRegex.length == 0) {
			return null;
		}

                // find earliest file in directory
                File dataFile = getEarliestCreatedFile(filesMatchingRegex);
                // check if the file is being copied into the directory
                waitForCopyCompletion(dataFile);
                return dataFile;
        }

        // waits until the file length has stayed the same for five checks in a row
        private void waitForCopyCompletion(File dataFile) {
                // Length starts at 0 and checks are two seconds apart, and the loop ends after
                // five unchanged readings in a row. A stable non-empty file therefore waits 12
                // seconds, because its first reading differs from 0, and an empty one waits 10.
                // There is no upper limit while the size keeps changing.
                int timesLengthDidNotChange = 0;
                long lengthOfDataFile = 0;
                do {
                        long prev = lengthOfDataFile;
                        sleep();
                        lengthOfDataFile = dataFile.length();
                        if (lengthOfDataFile == prev) {
                                timesLengthDidNotChange++;
                        } else {
                                timesLengthDidNotChange = 0;
                        }
                } while (timesLengthDidNotChange <= 4);
        }

	private void sleep() {
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			log.error("E52075 : Exception: " + e.getMessage(), e);
		}
	}

	private File getEarliestCreatedFile(File[] files) {
		File earliestCreatedFile = files[0];
		for (int i = 1; i < files.length; i++) {
			// Only a strictly older time wins, so on equal times the file listed first is kept.
			if (files[i].lastModified() < earliestCreatedFile.lastModified()) {
				earliestCreatedFile = files[i];
			}
		}
		return earliestCreatedFile;
	}

	private static class DataFileNameFilter implements FilenameFilter {

		private final String fileNameRegex;

		DataFileNameFilter(String fileNameRegex) {
			this.fileNameRegex = fileNameRegex;
		}

		@Override
		public boolean accept(File dir, String name) {
                        // Pattern.matches needs the whole name to match, not just a part of it.
                        boolean accept = Pattern.matches(fileNameRegex, name);
                        if (accept) {
                                log.info("I52036 : Found matching file in the scan folder: " + name);
                        }
			return accept;
		}

	}

}
