package se.tortevio.systembackup.pfi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.util.FileDirUtils;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.dbaccess.DBConfigController;

/**
 * Writes the .m1 message file that names a PFI data file and its result file. Also builds the temp
 * folder path and zip path used by PFI backups.
 */
@Component("PFIFileCreator")
public class PFIFileCreator
{

    private final static Logger log = LogManager.getLogger(PFIFileCreator.class);

    /**
     * Record signs are written as four digits, so 1001 becomes "1001" and 1 becomes "0001".
     */
    static int START_OF_RECORD_UPDATE = 1001;
    static int START_OF_RECORD_TARGET = 1;

    /**
     * Method which generates the message file to the Pfi file
     * @param fileName Name of the file
     * @param pfiType Type of the file
     * @param targetFolder Folder in which the message file is written
     */
    void generateMessageFile(String fileName, String pfiType, String targetFolder)
    {

        // The message file goes into targetFolder. The data and result paths it names do not.
        File messageFile = new File(targetFolder + File.separator + fileName + ".m1");

        // The referenced files sit in a PFIFiles folder beside the working directory. For
        // /opt/app/bin they are /opt/app/PFIFiles/DataFiles/<name>.i1 and
        // /opt/app/PFIFiles/ResultFiles/<name>.r7.
        String userDir = System.getProperty("user.dir");
        int index = userDir.lastIndexOf(File.separator);
        userDir = userDir.substring(0, index);
        String newDirUsDir = userDir + File.separator + "PFIFiles";
        String dataPFIFile = newDirUsDir + File.separator + "DataFiles" + File.separator + fileName + ".i1";
        String resultPFIFile = newDirUsDir + File.separator + "ResultFiles" + File.separator + fileName + ".r7";

        int startOfRecord;
        // Any type other than UPDATE, compared ignoring case, gets the target sign.
        if (pfiType.equalsIgnoreCase("UPDATE"))
            startOfRecord = START_OF_RECORD_UPDATE;
        else startOfRecord = START_OF_RECORD_TARGET;

        generateMessageFile(dataPFIFile, resultPFIFile,startOfRecord, pfiType, messageFile);

    }

    /**
     * Creates the message file that refers to the data file and the result file
     * @param dataPFIFile File which consist of data Update/ Retarget item file
     * @param resultPFIFile File which consist data about successful  or results
     * @param startOfRecord record sign written in the message
     * @param pfiType type of the PFI
     * @param pfiMessageFile the message file to write
     */
    private void generateMessageFile(String dataPFIFile, String resultPFIFile, int startOfRecord, String pfiType, File pfiMessageFile)
    {


        // Failures are only logged and not rethrown, so the caller is not told whether the file
        // was written.
        try
        {
            // Example: "UPDATE,1001,,<data path>,<result path>". The field after the sign is left
            // empty.
            String msgFileContent = pfiType + ',' + String.format("%04d", startOfRecord) + ',' + "," + dataPFIFile + ',' + resultPFIFile;
            // false means an existing message file is truncated.
            FileOutputStream fos = new FileOutputStream(pfiMessageFile, false);
            PrintStream ps = new PrintStream(fos, false);
            ps.print(msgFileContent);
            ps.flush();
            fos.flush();

            ps.close();
            fos.close();

        }
        catch (Exception e)
        {
            log.error("E36330 : Exception in PFIFileCreator generateMessageFile : "
                    + e);
        }
    }

    String getPFIBackupZipFile() {
        String backupFilePath = DBConfigController.getSingleton().getDatabaseBackUpDir();
        FileDirUtils.verifyOrCreateDir(backupFilePath);

        // The name is PFI-<date suffix>.zip. The PFI prefix is what the old-backup cleanup matches
        // on.
        backupFilePath = backupFilePath + File.separator + "PFI" + '-' + FileDirUtils.getFileDateSuffix() + ".zip";

        return backupFilePath;
    }

    synchronized String getPFITempFolder() {
        // create temp folder
        String pfiTempFolder = R3ServerFileUtil.R3Folder.TEMP.getAbsolutePath() + File.separator + "PFI" + '-' + FileDirUtils.getFileDateSuffix();
        FileDirUtils.verifyOrCreateDir(pfiTempFolder);

        return pfiTempFolder;
    }
}
