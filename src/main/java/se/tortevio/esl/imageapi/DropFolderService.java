/*
 * Polls a configured folder for image files on a background thread, hands each file to the image
 * API and records the outcome beside it. Each cycle sleeps for the configured scanning interval
 * and skips work while the drop folder is switched off. Otherwise it lists writable .bmp, .png and
 * .jpg files. For each file, readAndPostImage parses the item id and page from the base name,
 * reads the bytes and posts them; handlePostImageResult then writes a ".r" result file and deletes
 * the image.
 */
package se.tortevio.esl.imageapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.annotation.PreDestroy;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.CanWriteFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.globalenum.DropFolderResult;
import se.tortevio.basesupport.pojo.globalenum.PostImageResult;
import se.tortevio.basesupport.pojo.globalenum.ResizePolicy;
import se.tortevio.basesupport.util.ImageUtilsImpl;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.backoffice.pfi.PfiConfigurationService;

/**
 * The Spring bean is itself the polling thread, named "DropFolder", so shutdown can interrupt the
 * loop directly.
 */
@Service("DropFolderService")
public class DropFolderService extends Thread {
    private final static Logger log = LogManager.getLogger(DropFolderService.class);

    private final ImageApiService imageService;
    /**
     * Supplies the scanning interval in seconds, read again before every cycle.
     */
    private final PfiConfigurationService pfiConfigurationService;
    /**
     * Holds the on/off switch and the folder path; both are reread each cycle, so changes apply at
     * the next scan.
     */
    private final SystemParameterInternal systemParameter;

    @Autowired
    public DropFolderService(ImageApiService imageService, PfiConfigurationService pfiConfigurationService,
            SystemParameterInternal systemParameter) {
        super("DropFolder");
        this.imageService = imageService;
        this.pfiConfigurationService = pfiConfigurationService;
        this.systemParameter = systemParameter;
    }

    public void run() {
        for (;;) {
            try {
                // The sleep comes before the first scan, so nothing is processed until one full
                // interval has passed; an interval of 5 gives 5000 ms between scans.
                Thread.sleep(pfiConfigurationService.getScanningInterval() * 1000);
                if (!systemParameter.getBoolean(SystemParameters.DROP_FOLDER_ACTIVE)) {
                    continue;
                }

                String folder = systemParameter.getString(SystemParameters.DROP_FOLDER_LOCATION);

                File dir = new File(folder);
                // Suffix matching ignores case, so "A_1A.PNG" qualifies but ".jpeg" does not;
                // files the process cannot write are skipped.
                FilenameFilter filter = new AndFileFilter(new SuffixFileFilter(new String[] { ".bmp", ".png", ".jpg" }, IOCase.INSENSITIVE),
                        CanWriteFileFilter.CAN_WRITE);
                // File.list returns null when the path is not a readable directory; the loop then
                // throws, and the general catch logs it and the next cycle tries again.
                String[] filesToProcess = dir.list(filter);

                for (String filenameWithoutFolder : filesToProcess) {
                    String filenameWithFolder = folder + File.separator + filenameWithoutFolder;
                    DropFolderResult result = readAndPostImage(filenameWithFolder);
                    handlePostImageResult(filenameWithoutFolder, result, folder);

                }
            } catch (InterruptedException ex) {
                // An interrupt during the sleep, as sent by shutdown, ends the thread; any other
                // exception is logged and polling continues.
                return;
            } catch (Exception ex) {
                //Account if something for some reason after all explodes.
                log.error("E10270 : Error while handling dropfolder: " + ex.getMessage(), ex);
            }
        }
    }

    @PreDestroy
    public void shutdown() {
        this.interrupt();
    }

    /**
     * Writes the image name, a tab and the result text into "<base>.r" in the same folder,
     * overwriting an earlier file of that name; for "12345_1a.png" this is "12345_1a.r". The image
     * is deleted whatever the result was, and a failed result write is only logged.
     */
    public void handlePostImageResult(String filenameWithoutFolder, DropFolderResult result, String folder) {
        // write result
        OutputStreamWriter outputStreamWriter = null;
        try {
            outputStreamWriter = new OutputStreamWriter(
                    new FileOutputStream(folder + File.separator + FilenameUtils.getBaseName(filenameWithoutFolder) + ".r"));
            outputStreamWriter.write(filenameWithoutFolder + "\t" + result.toString() + "\n");
        } catch (IOException ex) {
            log.error("E10267 : Unable to write result: " + ex.getMessage(), ex);
        } finally {
            IOUtils.closeQuietly(outputStreamWriter);
        }
        // remove img
        boolean status = new File(folder + File.separator + filenameWithoutFolder).delete();
        if (!status)
            log.warn("W10269 : Unable to delete successfully handled image: " + filenameWithoutFolder);
    }

    /**
     * Read an image file and provide it to the imageService
     */
    public DropFolderResult readAndPostImage(String filenameWithFolder) {
        // For ".../12345_1a.png" the base name "12345_1a" gives item id "12345" and tail "1a"; the
        // cut is at the last underscore, so "AB_C_2a.jpg" gives item id "AB_C".
        String filenameWithoutSuffix = FilenameUtils.getBaseName(filenameWithFolder);
        // split off the page/format part after the last underscore
        int positionToCut = filenameWithoutSuffix.lastIndexOf('_');
        if (positionToCut == -1)
            return DropFolderResult.ERROR_WRONG_FORMAT_NO_DIVIDER;

        String itemId = filenameWithoutSuffix.substring(0, positionToCut);
        String lastPart = filenameWithoutSuffix.substring(positionToCut + 1);

        // handle empty part
        if (StringUtils.isBlank(itemId) || StringUtils.isBlank(lastPart))
            return DropFolderResult.ERROR_EMPTY_PART;

        // handle format 1X
        if (lastPart.length() != 2)
            return DropFolderResult.ERROR_WRONG_FORMAT_NO_PAGE_OR_FORMAT;

        // By now the tail is exactly two characters, a page followed by a format letter, so "1a"
        // passes while "12a" was rejected above.
        String page = lastPart.substring(0, 1);
        String imageFormat = lastPart.substring(1, 2);

        // handle 1x
        if (!StringUtils.isNumeric(page))
            return DropFolderResult.ERROR_WRONG_FORMAT_NO_PAGE_NO_NUMERIC;

        // isNumeric has accepted a single digit, so the parse cannot overflow and the page lies
        // between 0 and 9.
        byte pageByte = Byte.parseByte(page);

        // handle format 1a or 1x
        if (!StringUtils.containsOnly(imageFormat.toUpperCase(), "AX"))
            return DropFolderResult.ERROR_WRONG_FORMAT_NO_OR_WRONG_ITEM_NAME_FORMAT;

        // handle hex part means hex encoded itemId
        if (imageFormat.equalsIgnoreCase("X")) {
            // Format "x" in either case means the item id is hex encoded; an odd digit count or a
            // non-hex character raises DecoderException and the file is not posted. Format "a"
            // keeps the text as it stands.
            try {
                Hex hex = new Hex();
                itemId = new String((byte[]) hex.decode(itemId));
            } catch (DecoderException ex) {
                log.info("I10271 : Unable to parse hex part of filename, details: " + ex.toString(), ex);
                return DropFolderResult.ERROR_UNABLE_TO_PARSE_HEX_FORMAT;
            }
        }

        FileInputStream fileInputStream = null;
        try {
            // The whole file is read into memory and posted without resizing and with update time
            // 0, which postImage accepts.
            fileInputStream = new FileInputStream(new File(filenameWithFolder));

            byte[] image = IOUtils.toByteArray(fileInputStream);
            PostImageResult postResult = imageService.postImage(itemId, pageByte, image, ResizePolicy.NO_RESIZE, 0L);
            // check error
            if (!postResult.isSuccess()) {
                log.warn("W10268 : Image API reports error, image not handled: " + postResult.toString());
                // convertImageAPI maps the API's rejection to a drop-folder result, so the .r file
                // carries the API's reason.
                return DropFolderResult.convertImageAPI(postResult);
            }
        } catch (FileNotFoundException e) {
            log.info("I10272 : File not found, details: " + e.toString(), e);
            return DropFolderResult.ERROR_UNABLE_TO_HANDLE_FILE;
        } catch (IOException e) {
            log.info("I10273 : IO problem when reading image, details: " + e.toString(), e);
            return DropFolderResult.ERROR_UNABLE_TO_HANDLE_FILE;
        } catch (ImageUtilsImpl.ImageParseException e) {
            log.info("I10274 : Image parse error, details: " + e.toString(), e);
            return DropFolderResult.ERROR_UNABLE_TO_HANDLE_FILE;
        } catch (IllegalArgumentException e) {
            // This is unlikely to happen but it may.
            log.info("L45066 : Illegal argument, itemId and image must not be null", e);
            // postImage throws this for a null image, an empty item id or an update time other
            // than null or 0.
            return DropFolderResult.ERROR_UNABLE_TO_HANDLE_FILE;
        } finally {
            // The stream is closed on every return path before the caller deletes the file.
            IOUtils.closeQuietly(fileInputStream);
        }

        return DropFolderResult.SUCCESS;
    }

}
