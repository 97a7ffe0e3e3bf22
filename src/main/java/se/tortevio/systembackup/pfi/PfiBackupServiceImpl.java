/*
 * Builds PFI backups of items, links or both in a temp folder, zips them into the database backup
 * directory, trims old PFI zips, and keeps the last zip's path so it can be read later.
 * createPfiBackup turns its two flags into a PFICreateType and calls createPFIFile. createPFIFile
 * lets one run start at a time through a one-permit semaphore and runs createPfiSynchronous on a
 * new thread named "PfiBackup". For each selected type, createPfiSynchronous writes a data file
 * through PfiWriter and then a matching message file through PFIFileCreator. It moves status
 * through "running" to "success" or "failed". Other callers read status and lastBackup while the
 * backup thread writes them.
 */
package se.tortevio.systembackup.pfi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.util.FileDirUtils;
import se.tortevio.dbaccess.DBConfigController;

@Service("PfiBackupService")
public class PfiBackupServiceImpl implements PfiBackupServiceInternal
{
    private static final Logger log = LogManager.getLogger(PfiBackupServiceImpl.class);

    /**
     * ITEM writes the item update file, LINK writes the link file, and ITEM_AND_LINK writes both.
     */
    public static enum PFICreateType { ITEM, LINK, ITEM_AND_LINK }

    private final PfiWriter pfiWriter;
    private final PFIFileCreator pfiFileCreator;

    @Autowired
    private PfiBackupServiceImpl(PfiWriter pfiWriter,
                                 PFIFileCreator pfiFileCreator)
    {
        this.pfiWriter = pfiWriter;
        this.pfiFileCreator = pfiFileCreator;
    }

    /**
     * The single permit lets only one backup started through createPFIFile run at a time; a direct
     * call to createPfiSynchronous does not take it.
     */
    private Semaphore semaphore = new Semaphore(1);
    /**
     * Holds one of "not_started", "running", "success" or "failed".
     */
    private String status = "not_started";
    /**
     * Path of the zip from the last run that got through zipping and pruning; null before such a
     * run and after an I/O failure.
     */
    private String lastBackup = null;

    @Override
    public String getStatus()
    {
        return status;
    }

    @Override
    public byte[] getLastBackupFileData()
    {
        // lastBackup is null before the first completed zip and after an I/O failure. null is
        // then returned.
        final String backup = lastBackup;
        if (backup == null)
            return null;
        final File file = new File(backup);
        try (InputStream inputStream = new FileInputStream(file))
        {
            // Reads the whole zip into memory.
            return IOUtils.toByteArray(inputStream);
        }
        catch (IOException e)
        {
            log.warn("L52224 : Failed to read PFI backup file.", e);
            return null;
        }
    }

    @Override
    public boolean createPFIFile(final PFICreateType pfiCreateType)
    {
        // tryAcquire does not block: while another run holds the permit, false is returned at once
        // and no thread starts.
        if(!semaphore.tryAcquire())
            return false;

        new Thread(() ->
        {
            try {
                createPfiSynchronous(pfiCreateType);
            } finally {
                // Releasing in finally frees the permit even when the backup throws, so later runs
                // can still start.
                semaphore.release();
            }
        }, "PfiBackup").start();

        return true;
    }

    @Override
    public void createPfiSynchronous(final PFICreateType pfiCreateType)
    {
        log.info("L52204 : Started PFI backup.");
        // Both flags start as true, so a type that was not selected cannot mark the run as failed.
        boolean createPfiUpdate = true;
        boolean createPfiTarget = true;

        status = "running";

        // create temp folder
        String pfiTempFolder = pfiFileCreator.getPFITempFolder();
        FileDirUtils.verifyOrCreateDir(pfiTempFolder);

        String backupZipFile;
        try {
            // create update file
            if(pfiCreateType == PFICreateType.ITEM || pfiCreateType == PFICreateType.ITEM_AND_LINK) {
                createPfiUpdate = createPFIUpdate(pfiTempFolder);
            }

            // create target file
            if(pfiCreateType == PFICreateType.LINK || pfiCreateType == PFICreateType.ITEM_AND_LINK) {
                createPfiTarget = createPFITarget(pfiTempFolder);
            }

            // zip it up
            File [] files = new File(pfiTempFolder).listFiles();
            backupZipFile = pfiFileCreator.getPFIBackupZipFile();

            // The zip is made even when a data step returned false; in that case status becomes
            // "failed", but lastBackup still points at the zip.
            FileDirUtils.createZipFile(backupZipFile, files);

            FileDirUtils.deleteDirectory(pfiTempFolder);

            //Clean old backups
            FileDirUtils.limitFiles(DBConfigController.getSingleton().getDatabaseBackUpDir(),
                    DBConfigController.getSingleton().getDatabaseConfiguration().getDatabaseBackup().getNumberOfBackupsSaved(),
                    (dir, name) -> name.toUpperCase().startsWith("PFI"), FileDirUtils.dateComparator);
        } catch (IOException e) {
            log.error("E36337 : IOError: " + e.getMessage());
            status = "failed";
            lastBackup = null;
            return;
        }

        log.info("L52205 : Completed PFI backup.");
        // Example: with ITEM_AND_LINK, if the link step fails, createPfiTarget is false and status
        // becomes "failed".
        if(createPfiUpdate && createPfiTarget)
            status = "success";
        else
            status = "failed";
        lastBackup = backupZipFile;
    }

    private boolean createPFIUpdate(String pfiTempFolder)
    {
        String name = pfiTempFolder + File.separator + "itembackup.i1";
        try(OutputStream output = new FileOutputStream(name))
        {
            pfiWriter.allItemsUpdate(output, PFIFileCreator.START_OF_RECORD_UPDATE);
            output.flush();
        }
        catch (IOException | IllegalStateException e)
        {
            log.error("L52194 : Failed to create item pfi.", e);
            return false;
        }
        // The message file is written only after the data file has closed without error. It refers
        // to itembackup.i1 in a PFIFiles/DataFiles folder next to the working directory, not to
        // this temp copy.
        pfiFileCreator.generateMessageFile("itembackup", "UPDATE", pfiTempFolder);
        return true;
    }

    private boolean createPFITarget(String pfiTempFolder)
    {
        String name = pfiTempFolder + File.separator + "linkbackup.i1";
        try(OutputStream output = new FileOutputStream(name))
        {
            pfiWriter.allLinks(output, PFIFileCreator.START_OF_RECORD_TARGET);
            output.flush();
        }
        catch (IOException | IllegalStateException e)
        {
            log.error("L52198 : Failed to create link pfi.", e);
            return false;
        }
        pfiFileCreator.generateMessageFile("linkbackup", "TARGETLINK", pfiTempFolder);
        return true;
    }

    @Override
    public boolean createPfiBackup(boolean items, boolean links)
    {
        // When both flags are false, nothing starts and false is returned, without touching the
        // semaphore or status.
        PFICreateType createTypes = null;
        if(items && links)
            createTypes = PFICreateType.ITEM_AND_LINK;
        else if(items)
            createTypes = PFICreateType.ITEM;
        else if(links)
            createTypes = PFICreateType.LINK;
        else
            return false;

        return createPFIFile(createTypes);
    }
}
