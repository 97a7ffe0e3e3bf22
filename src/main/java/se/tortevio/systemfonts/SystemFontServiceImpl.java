/*
 * Installs bundled fonts in two stages: font entries under the "Fonts/" prefix of a given JAR are
 * first copied, flattened to bare file names, into the application's local fonts folder, and that
 * folder is then handed to an OS-specific step. On Windows the step runs two script resources
 * extracted to a temporary directory, and on Linux it copies every file into a fixed system font
 * directory. Each stage logs its failures and carries on instead of throwing, so installFonts
 * returns normally even when nothing was installed. The Linux step reads only the local folder, so
 * it depends on the JAR copy having run first.
 */
package se.tortevio.systemfonts;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jvnet.hk2.annotations.Service;

import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.basesupport.util.SystemProperties;

@Service(name = "SystemFontService")
public class SystemFontServiceImpl implements SystemFontService {

    private static final Logger logger = LogManager.getLogger(SystemFontServiceImpl.class);

    /**
     * Matched case-sensitively against the start of each JAR entry name, so only entries inside a
     * top-level "Fonts" directory are copied.
     */
    private String jarFontPrefix = "Fonts/";
    /**
     * Destination for the Linux step; installFontsOnLinux checks it exists, is writable and is a
     * directory before copying anything into it.
     */
    private final Path systemFontDir = Paths.get(LINUX_FONTS_DIR);

    @Override
    public void installFonts(JarFile jarFile) {

        final Path path = R3ServerFileUtil.R3Folder.FONTS.getFolderPath();
        try {
            // The local folder is created first, because FileOutputStream in copyJarEntry does not
            // create missing parent directories.
            Files.createDirectories(path);
            copyFontsFromJar(jarFile, jarFontPrefix, path);
        } catch (IOException ioe) {
            // A failure here is only logged; the OS step below still runs against whatever the
            // local folder already holds.
            logger.warn("L46525 : Unable to install fonts into local font directory {}", path, ioe);
        }

        final String operatingSystem = SystemProperties.getOperatingSystem();

        // Matched by prefix on the reported OS name; any other OS gets only the local copy done
        // above.
        if (operatingSystem.startsWith("Windows")) {
            installFontsOnWindows();
        } else if (operatingSystem.startsWith("Linux")) {
            installFontsOnLinux();
        }
    }

    private void installFontsOnWindows() {
        try {
            // A fresh temporary directory holds both scripts, so the whole directory can be
            // deleted once the script has exited.
            final Path tempDir = Files.createTempDirectory(null);
            final Path fontDir = R3ServerFileUtil.R3Folder.FONTS.getFolderPath();
            final Path vbsDestination = tempDir.resolve("InstallFonts.vbs");
            try (InputStream vbsStream = getClass().getResourceAsStream("/InstallFonts.vbs"); OutputStream fos = new FileOutputStream(vbsDestination.toFile())) {
                IOUtils.copy(vbsStream, fos);
            }
            final Path batDestination = tempDir.resolve("InstallFonts.bat");
            try (InputStream batStream = getClass().getResourceAsStream("/InstallFonts.bat"); OutputStream fos = new FileOutputStream(batDestination.toFile())) {
                IOUtils.copy(batStream, fos);
            }
            // The batch file is run with the script path and the local fonts folder as its two
            // arguments, in that order.
            final String[] batCommand = new String[3];
            batCommand[0] = batDestination.toString();
            batCommand[1] = vbsDestination.toString();
            batCommand[2] = fontDir.toString();
            // waitFor blocks until the script exits, so the temporary directory is not deleted
            // while the script may still be reading the .vbs file.
            Runtime.getRuntime().exec(batCommand).waitFor();
            FileUtils.deleteDirectory(tempDir.toFile());
        } catch (Exception e) {
            logger.warn("W52160 : Could not install fonts.", e);
        }
    }

    private void installFontsOnLinux() {
        // If any of the three checks fails, a warning is logged and no font is copied.
        if (!Files.exists(systemFontDir) || !Files.isWritable(systemFontDir) || !Files.isDirectory(systemFontDir)) {
            logger.warn("W37028 : Could not copy fonts to destination folder: " + systemFontDir + " please make sure it exists and we have permission to write to it.");
            return;
        }

        try {
            // Each file in the local folder is copied on its own, so one failed copy does not stop
            // the rest.
            Files.list(R3ServerFileUtil.R3Folder.FONTS.getFolderPath()).forEach(this::copyFontToSystemDir);
        } catch (IOException e) {
            logger.warn("L46523 : Unable to list the files in {}", R3ServerFileUtil.R3Folder.FONTS.getAbsolutePath(), e);
        }
    }

    private void copyFontToSystemDir(Path fontPath) {
        try {
            // REPLACE_EXISTING lets a repeated installation overwrite fonts copied earlier instead
            // of failing on them.
            Files.copy(fontPath, systemFontDir.resolve(fontPath.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.warn("L46524 : Unable to copy {} to {} due to {}", fontPath, systemFontDir, e.getMessage());
        }
    }

    /**
     * The from argument may use either slash style; altPrefix is its forward-slash form, and an
     * entry is copied if its name starts with either one.
     */
    private void copyFontsFromJar(JarFile jar, String from, Path to) {

        final String altPrefix = from.replace("\\", "/");

        final Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            final JarEntry entry = entries.nextElement();
            // Subdirectories are flattened: "Fonts/sub/Arial.ttf" becomes "Arial.ttf" in the
            // target folder, and a name without '/' gives lastIndexOf -1 + 1 = 0, which keeps the
            // whole name. If two entries share a file name, the one enumerated later overwrites
            // the other.
            final Path toFile = to.resolve(entry.getName().substring(entry.getName().lastIndexOf("/") + 1));
            // Directory entries are skipped because they have no content to write.
            if ((entry.getName().startsWith(from) || entry.getName().startsWith(altPrefix)) && !entry.isDirectory()) {
                logger.debug("D37000 : Copying font " + entry.getName() + " to : " + to.toAbsolutePath());
                copyJarEntry(jar, entry, toFile);

                // copyJarEntry logs its own errors and never throws, so this existence check is
                // the only failure signal at this level.
                if (!Files.exists(toFile)) {
                    logger.error("E37002 : Failed to copy file to " + toFile.toAbsolutePath());
                }
            }
        }
    }

    /**
     * Streams the entry in 1024-byte chunks until read returns -1; errors are logged rather than
     * thrown, and the caller checks the outcome by looking for the file.
     */
    private void copyJarEntry(JarFile jar, JarEntry entry, Path outputLoc) {
        InputStream inStream = null;
        OutputStream out = null;

        try {
            inStream = new BufferedInputStream(jar.getInputStream(entry));
            final byte[] buffer = new byte[1024];
            int len;

            // If creating the output stream fails, out stays null and the finally block closes
            // only the input.
            out = new BufferedOutputStream(new FileOutputStream(outputLoc.toFile()));

            while ((len = inStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            logger.error("E36999 : Got IOException copying " + entry.getName() + " : " + e.getMessage(), e);
        } finally {
            // The input is closed before the output is flushed and closed; an exception from any
            // of these is logged under its own code.
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                logger.error("E36998 : Got IOException copying " + entry.getName() + " : " + e.getMessage(), e);
            }
        }
    }
}
