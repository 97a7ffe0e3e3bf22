/*
 * Fixes the server home once, when the class loads, and builds every folder and file path from it.
 * R3Folder adds a relative path to the home, and getFile adds a file name to a folder. No folder
 * is created here.
 */
package se.tortevio.basesupport.util;

import java.io.File;
import java.nio.file.Path;

/**
 * The server's folders. All of them sit under one server home, taken from the environment
 * variable PRICER_HOME, or the working directory when it is unset or empty.
 */
public class R3ServerFileUtil {

    static final String HOME_VARIABLE = "PRICER_HOME";

    /**
     * Read once at class load, so a later change to PRICER_HOME or user.dir has no effect in the
     * running JVM.
     */
    private static final File HOME = resolveHome(System.getenv(HOME_VARIABLE), System.getProperty("user.dir", "."));

    /**
     * The folder of each kind of server file, relative to the server home.
     */
    public enum R3Folder {
        /**
         * An empty relative path gives the home itself, so PRICER_HOME and R3SERVER name the same
         * folder.
         */
        PRICER_HOME(""),
        R3SERVER(""),
        CONFIG("config"),
        DATA("data"),
        TEMP("tmp"),
        LOGS("logs"),
        IMAGES("images"),
        ESL_DRIVERS("drivers"),
        FONTS("fonts"),
        HEXFILES("hexfiles"),
        REPORTS("Reports"),
        JASPER_REPORTS("Reports" + File.separator + "JasperReport"),
        PRC("prc"),
        WAR_FILES("war"),
        DMTEMPLATES("dmtemplates"),
        POSTER_CONF("poster"),
        POSTER_FONTS("poster" + File.separator + "fonts"),
        STATISTICS("statistics"),
        ADAPTER("adapter"),
        DEVICE_FILES("devices"),
        LAYOUT_FILES("layouts"),
        PRINT_LAYOUTS("printlayouts");

        private final String relativePath;

        R3Folder(String relativePath) {
            this.relativePath = relativePath;
        }

        public File getFolder() {
            return relativePath.isEmpty() ? HOME : new File(HOME, relativePath);
        }

        public Path getFolderPath() {
            return getFolder().toPath();
        }

        public String getAbsolutePath() {
            return getFolder().getAbsolutePath();
        }
    }

    /**
     * File name endings of the server's own file kinds.
     */
    public enum R3FileExtension {
        PRC(".prc");

        private final String ext;

        R3FileExtension(String ext) {
            this.ext = ext;
        }

        public String getExt() {
            return ext;
        }
    }

    private R3ServerFileUtil() {
    }

    /**
     * The file with the given name in the given folder. The file need not exist.
     */
    public static File getFile(R3Folder folder, String fileName) {
        return new File(folder.getFolder(), fileName);
    }

    /**
     * The home named by the environment variable, or the working directory when it is unset or
     * blank. Always absolute.
     */
    static File resolveHome(String homeVariable, String workingDirectory) {
        // Trims the variable before use, so "  srv " gives srv, and a value of only spaces falls
        // back to the working directory. getAbsoluteFile makes a relative result absolute against
        // user.dir.
        String home = homeVariable == null || homeVariable.trim().isEmpty() ? workingDirectory : homeVariable.trim();
        return new File(home).getAbsoluteFile();
    }
}
