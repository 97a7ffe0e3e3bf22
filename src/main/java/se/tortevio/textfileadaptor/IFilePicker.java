package se.tortevio.textfileadaptor;

import java.io.File;

/**
 * Interface which must be implemented in order to be able to scan a folder
 * for new data files.
 */
public interface IFilePicker {

    /**
     * Will scan the given folder path for a new data file. If no file is found it should return null.
     *
     * @return the next data file
     */
    File getNextDataFile(String folderPath, String filePattern);

}
