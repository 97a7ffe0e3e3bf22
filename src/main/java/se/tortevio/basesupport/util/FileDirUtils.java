/*
 * Wraps Commons IO and java.util.zip for the server's file work. zipAll and createZipFile both
 * walk folders through addToZip, which writes one entry per file and folder with '/'-separated
 * names, and extractZipFile reverses that. limitFiles sorts a folder's files with a comparator
 * such as dateComparator and deletes every file past a count. Every method is static and keeps no
 * state.
 */
package se.tortevio.basesupport.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * File and folder helpers: copying, deleting, zipping and keeping a limited number of files.
 */
public class FileDirUtils {
    private static final Logger log = LogManager.getLogger(FileDirUtils.class);

    /**
     * Newest first, by last modification time.
     */
    public static final Comparator<File> dateComparator = (a, b) -> Long.compare(b.lastModified(), a.lastModified());

    private FileDirUtils() {
    }

    public static String getUserDir() {
        return System.getProperty("user.dir");
    }

    public static String getFileSep() {
        return File.separator;
    }

    /**
     * A time stamp for file names, e.g. "20240131_235959".
     */
    public static String getFileDateSuffix() {
        // Uses the JVM's default time zone, and two calls within the same second give the same
        // text.
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }

    /**
     * True when the folder exists or could be created.
     */
    public static boolean verifyOrCreateDir(String dir) {
        File folder = new File(dir);
        if (folder.isDirectory()) {
            return true;
        }
        // mkdirs also returns false when the folder appeared between the two checks, for example
        // because another thread made it. isDirectory is therefore asked again before failure is
        // reported.
        if (!folder.mkdirs() && !folder.isDirectory()) {
            log.error("L46601 : Unable to create folder {}", dir);
            return false;
        }
        return true;
    }

    /**
     * Copies one file. An existing target is replaced only when overwrite is set.
     */
    public static void copyFile(String source, String target, boolean overwrite) throws IOException {
        File targetFile = new File(target);
        // With overwrite false, an existing target is left as it is, no copy is made, and the
        // method returns without error.
        if (targetFile.exists() && !overwrite) {
            return;
        }
        FileUtils.copyFile(new File(source), targetFile);
    }

    public static void copyFile(File source, File target) throws IOException {
        FileUtils.copyFile(source, target);
    }

    public static void copyDirectory(File source, File target) throws IOException {
        FileUtils.copyDirectory(source, target);
    }

    /**
     * Copies a folder, leaving out the files whose names end with one of the given endings.
     */
    public static void copyDirectory(File source, File target, List<String> ignoreEndings) throws IOException {
        // Folders always pass the filter, so Commons IO goes on into them and only files are
        // tested. With the endings [".tmp"], a.tmp is left out but a.tmp.bak is copied.
        FileUtils.copyDirectory(source, target, file -> file.isDirectory()
                || ignoreEndings.stream().noneMatch(ending -> file.getName().endsWith(ending)));
    }

    /**
     * Deletes the folder and all it holds. A missing folder is no error.
     */
    public static void deleteDirectory(String dir) throws IOException {
        FileUtils.deleteDirectory(new File(dir));
    }

    /**
     * Zips everything under sourceDir into zipFile, with names relative to sourceDir.
     */
    public static void zipAll(String sourceDir, String zipFile) throws IOException {
        File base = new File(sourceDir);
        // Closing the stream in try-with-resources writes the zip's central directory. When
        // sourceDir is not a folder, listFiles gives null and an empty zip is written.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            File[] children = base.listFiles();
            if (children != null) {
                for (File child : children) {
                    addToZip(zip, child, child.getName());
                }
            }
        }
    }

    /**
     * Zips the given files, each under its own name, folders with their content.
     */
    public static void createZipFile(String zipFile, File[] files) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            if (files != null) {
                for (File file : files) {
                    addToZip(zip, file, file.getName());
                }
            }
        }
    }

    private static void addToZip(ZipOutputStream zip, File file, String name) throws IOException {
        if (file.isDirectory()) {
            // The trailing slash is what marks a zip entry as a folder, and ZipEntry.isDirectory
            // in extractZipFile tests for it. Names use '/' whatever the platform separator is.
            zip.putNextEntry(new ZipEntry(name + "/"));
            zip.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // The path inside the zip grows by one level per call, so a file c in folder b
                    // under a becomes a/b/c.
                    addToZip(zip, child, name + "/" + child.getName());
                }
            }
            return;
        }
        // Two files with the same name in createZipFile's list give the same entry name, and
        // putNextEntry throws a ZipException for a duplicate.
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            IOUtils.copy(in, zip);
        }
        zip.closeEntry();
    }

    /**
     * Extracts zipFile into targetDir. An entry that would land outside targetDir is refused.
     */
    public static void extractZipFile(String targetDir, String zipFile) throws IOException {
        File target = new File(targetDir).getCanonicalFile();
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Canonical paths resolve .. and links before the check. Path.startsWith compares
                // whole name elements, so a target named out does not match a sibling named out2.
                File out = new File(target, FilenameUtils.separatorsToSystem(entry.getName())).getCanonicalFile();
                if (!out.toPath().startsWith(target.toPath())) {
                    throw new IOException("Zip entry outside target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // An entry may come before its folder's entry, or have no folder entry at all, so
                // the parent folders are made first.
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    IOUtils.copy(in, os);
                }
            }
        }
    }

    /**
     * Keeps the first maxFiles files of dir that the filter accepts, in the comparator's order,
     * and deletes the rest.
     */
    public static void limitFiles(String dir, int maxFiles, FilenameFilter filter, Comparator<File> comparator) throws IOException {
        File folder = new File(dir);
        File[] files = folder.listFiles(filter);
        if (files == null) {
            throw new IOException("Unable to list folder " + dir);
        }
        Arrays.sort(files, comparator);
        // Starting at maxFiles deletes everything after the kept files: with five files and
        // maxFiles 3, indexes 3 and 4 are deleted. A negative maxFiles counts as 0 and deletes all
        // files, and a failed delete is only logged.
        for (int i = Math.max(maxFiles, 0); i < files.length; i++) {
            if (!files[i].delete()) {
                log.warn("L46602 : Unable to delete {}", files[i].getAbsolutePath());
            }
        }
    }
}
