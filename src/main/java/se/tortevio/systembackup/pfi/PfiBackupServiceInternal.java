package se.tortevio.systembackup.pfi;

/**
 * Adds a synchronous backup run and access to the last zip. createPFIFile runs
 * createPfiSynchronous on its own thread.
 */
public interface PfiBackupServiceInternal extends PfiBackupService
{
    /**
     * Reads the pfi backup as a byte array/
     * @return a byte array containing the data of the last backed up pfi.
     */
    byte[] getLastBackupFileData();

    /**
     * Starts creation of a pfi backup in a background thread.
     * @param pfiCreateType what type of pfi to create
     * @return false if a backup is already running
     */
    boolean createPFIFile(PfiBackupServiceImpl.PFICreateType pfiCreateType);

    /**
     * Creates all items and links in a synchronous way.
     * @param pfiCreateType what type of pfi to create
     */
    void createPfiSynchronous(PfiBackupServiceImpl.PFICreateType pfiCreateType);
}
