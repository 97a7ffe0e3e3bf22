/*
 * Shared static helpers for building a PRC folder: copying files or directories into it, mapping
 * paths under the PRICER_HOME folder into its "Files" subfolder, locating mysqldump and the
 * "Database Scripts" folder, and filtering dump lines. Copy failures are logged rather than
 * thrown, so a failed copy does not stop the caller.
 */
package se.tortevio.prc_new;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.util.FileDirUtils;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.dbaccess.DBConfigController;

public abstract class PrcCreateUtil {

  private static final Logger log = LogManager.getLogger(PrcCreateUtil.class);

  public PrcCreateUtil() {
  }

  public static void copyPathToBaseFolderPath(final Path filePath, final Path baseFolderPath) {
    // Only the last name element is kept, so /x/y/conf.xml lands at <base>/conf.xml.
    Path destinationFile = baseFolderPath.resolve(filePath.getFileName());
    try {
      if (!(Files.isDirectory(filePath))) {
        FileDirUtils.copyFile(filePath.toString(), destinationFile.toString(), true);
      } else {
        FileDirUtils.copyDirectory(filePath.toFile(), destinationFile.toFile());
      }

      log.debug("L46571 : Copied {} to PRC", filePath);
    } catch (IOException e) {
      log.warn("L46572 : Error in copying config file {} to PRC", filePath, e);
    }
  }

  public static void copyFile(final File file, final String baseFolder, final List<String> transDirList) {
    String targetFile = file.getAbsolutePath();
    String destination = getDestination(file, baseFolder);
    try {
      final File f = new File(targetFile);
      if (f.isDirectory()) {
        // transDirList is handed on only for directories; single files ignore it.
        FileDirUtils.copyDirectory(f, new File(destination), transDirList);
      } else {
        FileDirUtils.copyFile(targetFile, destination, true);
      }
      log.debug("D36528 : Copied {} to PRC", targetFile);
    } catch (IOException e) {
      log.error("L36529 : Error in copying config file {} to PRC", file, e);
    }
  }

  protected static String getDestination(File file, final String baseFolder) {
    // Cuts the PRICER_HOME path and the separator after it: with home /opt/home and file
    // /opt/home/config/a.xml the result is <base>/Files/config/a.xml. The file must lie under that
    // folder, or the relative part is wrong or substring throws.
    return baseFolder + File.separator + "Files" + File.separator
        + file.getPath().substring(R3ServerFileUtil.R3Folder.PRICER_HOME.getFolder().getAbsolutePath().length() + 1);
  }

  protected static String getMysqldumpPath() {
    return DBConfigController.getSingleton().getDatabaseConfiguration().getDatabaseBackup().getMysqlbinpath() + File.separator + "mysqldump";
  }

  public static String getDBScriptPath(String baseFolderPath) {
    return baseFolderPath + File.separator + "Database Scripts";
  }

  public static String getLineSep() {
    String lineSep = System.getProperty("line.separator");
    if (lineSep == null) {
      // Falls back to a single backslash when the property is missing.
      lineSep = "\\";
    }
    return lineSep;
  }

  // in order to remove komments line from the table dumps
  String filter(String str, Table table) {
    if (!str.startsWith("--") && !str.startsWith("/*") && !str.trim().isEmpty()) {
      // Each pattern must match the whole line, as String.matches requires, for the line to be
      // dropped.
      for (String pattern : table.ignoreMatching) {
        if (str.matches(pattern)) {
          return null;
        }
      }
      // Turns "CREATE TABLE `item`" into "CREATE TABLE IF NOT EXISTS `item`", so running the
      // script against a database that already has the table does not fail there.
      if (str.contains("CREATE TABLE")) {
        str = str.replace("CREATE TABLE", "CREATE TABLE IF NOT EXISTS");
      }

      return str + getLineSep();
    } else
      return null;
  }
}
