/*
 * Copies one file or folder, given as a path relative to the installation home, into the Files
 * folder of the PRC work folder, keeping its relative path. The home is the PRICER_HOME
 * environment variable, or the parent of the user directory when that is unset or empty. Both
 * paths must stay inside their base folders; otherwise nothing is copied and execute returns
 * false. It also converts to RemoteCopy and to a file XML element.
 */
package se.tortevio.prc;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.util.FileDirUtils;
import se.tortevio.r3_3.remote.prc.RemoteCopy;
import se.tortevio.settings.Copy;

public class PrcCopyUtil extends PrcUtil {
    private static final Logger log = LogManager.getLogger(PrcCopyUtil.class);

    public PrcCopyUtil(String filePath) {
        this.filePath = filePath;
    }

    String filePath;

    public PrcCopyUtil(Copy copy) {
        this.filePath = copy.getName();
    }

    public PrcCopyUtil(RemoteCopy remCopy) {
        this.filePath = remCopy.getFilePath();
    }

    public String getFilePath() {
        return filePath;
    }

    public RemoteCopy getRemote() {
        return new RemoteCopy(filePath);
    }

    @Override
    public boolean execute() {
        String homedir = System.getenv().get("PRICER_HOME");
        if (homedir == null || homedir.isEmpty()) {
            File userDir = new File(getUserDir());
            homedir = userDir.getParent();
        }
        // Example: with home /opt/p and path config/a.xml, the source is /opt/p/config/a.xml and
        // the target is <user dir>/prc/work/Files/config/a.xml; separatorsToSystem turns each
        // slash into the platform separator.
        String srcFilePath = homedir + getFileSep() + getFilePath();
        srcFilePath = FilenameUtils.separatorsToSystem(srcFilePath);

        String toFilePath = getPrcWorkFolder() + getFileSep() + "Files" + getFileSep() + getFilePath();
        toFilePath = FilenameUtils.separatorsToSystem(toFilePath);
        try {

            File srcFile = new File(srcFilePath);
            // Checked on canonical paths, so a path such as ../x that climbs out of either base is
            // refused.
            if (!isInside(new File(homedir), srcFile)
                    || !isInside(new File(getPrcWorkFolder() + getFileSep() + "Files"), new File(toFilePath))) {
                log.error("E36564 : Error in copying config file " + filePath + " to PRC, path is outside its base folder");
                return false;
            }
            if (!srcFile.isDirectory()) {
                FileDirUtils.copyFile(srcFilePath, toFilePath, true);
            } else {
                FileDirUtils.copyDirectory(srcFile, new File(toFilePath));
            }
            log.debug("D36563 : Copied " + srcFilePath + " to PRC");
            return true;
        } catch (IOException e) {
            log.error("E36564 : Error in copying config file " + filePath + " to PRC", e);
            return false;
        }
    }

    /**
     * The base itself counts as inside; the appended separator keeps /opt/p2 from passing as
     * inside /opt/p.
     */
    private static boolean isInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    @Override
    public String getXmlTag() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(indent(2));
        buffer.append("<file");
        buffer.append(getXmlAttr("name", filePath));
        buffer.append("/>");
        buffer.append(getLineSep());
        return buffer.toString();
    }
}
