/*
 * Static helper that reads jar manifests. getServerVersion finds the jar or classes folder this
 * class was loaded from through readServerManifest, reads the main attributes and packs four of
 * them into a ServerVersion; every failure there is logged and becomes null, so callers must
 * handle a missing version. readManifest works on a zip the caller has opened, leaves it open, and
 * throws instead of returning null.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads manifests: the server's own, for its version, and those of PRC archives.
 */
public final class VersionParser {
    private static final Logger log = LogManager.getLogger(VersionParser.class);

    /**
     * Entry name inside a jar or zip, and also the path relative to a classes folder, as the
     * directory branch of readServerManifest uses it.
     */
    private static final String MANIFEST_PATH = "META-INF/MANIFEST.MF";
    /**
     * Attributes.Name compares names without regard to case, so these match the attribute however
     * its case is written in the manifest.
     */
    private static final Attributes.Name REVISION = new Attributes.Name("Revision");
    private static final Attributes.Name BUILD_NUMBER = new Attributes.Name("Build-Number");

    private VersionParser() {
    }

    /**
     * The version from the manifest beside the server's classes, in the server jar or in the
     * classes folder: Implementation-Version, Revision, Implementation-Title and Build-Number.
     * Null when there is no manifest with an Implementation-Version.
     */
    public static ServerVersion getServerVersion() {
        Manifest manifest = readServerManifest();
        // readServerManifest has already logged why it found nothing.
        if (manifest == null) {
            return null;
        }
        Attributes attributes = manifest.getMainAttributes();
        String version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
        // Only Implementation-Version is required; Revision, Implementation-Title and Build-Number
        // may each be absent and are then passed to ServerVersion as null.
        if (version == null) {
            log.warn("L47902 : The server manifest holds no " + Attributes.Name.IMPLEMENTATION_VERSION + ".");
            return null;
        }
        return new ServerVersion(version, attributes.getValue(REVISION),
                attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE), attributes.getValue(BUILD_NUMBER));
    }

    /**
     * The manifest of a zip archive such as a PRC file.
     *
     * @throws IOException if the archive can not be read or holds no manifest
     */
    public static Manifest readManifest(ZipFile zipFile) throws IOException {
        // ZipFile.getEntry returns null when the entry is absent, which is turned into an
        // IOException so callers have a single failure path.
        ZipEntry entry = zipFile.getEntry(MANIFEST_PATH);
        if (entry == null) {
            throw new IOException("No manifest in " + zipFile.getName());
        }
        // The Manifest constructor reads the whole stream, so closing it on return is harmless;
        // the zip file itself is not closed here and stays with the caller.
        try (InputStream input = zipFile.getInputStream(entry)) {
            return new Manifest(input);
        }
    }

    private static Manifest readServerManifest() {
        // Both the code source and its location can be null, so both are checked before use.
        CodeSource codeSource = VersionParser.class.getProtectionDomain().getCodeSource();
        if (codeSource == null || codeSource.getLocation() == null) {
            log.warn("L47901 : The location of the server classes is unknown, no server version.");
            return null;
        }
        try {
            // Going through toURI decodes escaped characters such as %20 in the path; File(URI)
            // throws IllegalArgumentException for a URI that is not a plain file URI, which is
            // caught below.
            File location = new File(codeSource.getLocation().toURI());
            // A folder means the classes are unpacked, so the manifest is read as a file beneath
            // it.
            if (location.isDirectory()) {
                File manifestFile = new File(location, MANIFEST_PATH);
                if (!manifestFile.isFile()) {
                    log.warn("L47903 : No server manifest at " + manifestFile + ", no server version.");
                    return null;
                }
                try (InputStream input = new FileInputStream(manifestFile)) {
                    return new Manifest(input);
                }
            }
            // Otherwise the location is treated as a jar; a file that is not a zip makes JarFile
            // throw an IOException.
            try (JarFile jarFile = new JarFile(location)) {
                Manifest manifest = jarFile.getManifest();
                // JarFile.getManifest returns null for a jar without a manifest; that null is
                // returned after the warning, and getServerVersion then returns null too.
                if (manifest == null) {
                    log.warn("L47904 : No manifest in " + location + ", no server version.");
                }
                return manifest;
            }
        } catch (IOException | URISyntaxException | IllegalArgumentException e) {
            log.error("E47905 : Could not read the server manifest: " + e.getMessage(), e);
            return null;
        }
    }
}
