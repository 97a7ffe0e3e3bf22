/*
 * Collects every META-INF/MANIFEST.MF the class loader can see, keeps those whose title starts
 * with "esl-" and that have a version, and sorts them. getVersion and the two server-version
 * helpers build on getVersions, so each call scans and reads all manifests again. A manifest that
 * cannot be read is logged and skipped, and the others are still listed.
 */
package se.tortevio.commons.version;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.general.VersionEntry;

/**
 * Reads the versions of the server's own jars from their manifests. A jar counts as one of the
 * server's modules when its Implementation-Title starts with "esl-"; its version is the
 * Implementation-Version. The server jar, "esl-r3server", comes first, the others follow by name.
 */
public final class JarVersionParser {
    private static final Logger log = LogManager.getLogger(JarVersionParser.class);

    public static final String SERVER_MODULE = "esl-r3server";
    static final String MODULE_PREFIX = "esl-";
    static final String LAB_MARKER = "SNAPSHOT";

    private JarVersionParser() {
    }

    /**
     * The server's modules with their versions; empty when no jar manifest names one, as when the
     * server runs from a class folder.
     */
    public static List<VersionEntry> getVersions() {
        List<Manifest> manifests = new ArrayList<>();
        try {
            // getResources returns one manifest per jar or folder on the class path, not only the
            // first.
            Enumeration<URL> urls = JarVersionParser.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (InputStream in = url.openStream()) {
                    manifests.add(new Manifest(in));
                } catch (IOException e) {
                    log.warn("L46640 : Unable to read manifest {}: {}", url, e.getMessage());
                }
            }
        } catch (IOException e) {
            log.warn("L46641 : Unable to list jar manifests: {}", e.getMessage());
        }
        return getVersions(manifests);
    }

    static List<VersionEntry> getVersions(List<Manifest> manifests) {
        List<VersionEntry> versions = new ArrayList<>();
        for (Manifest manifest : manifests) {
            Attributes attributes = manifest.getMainAttributes();
            String module = attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
            String version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            // A manifest that lacks either attribute is skipped, so a jar with a title but no
            // version is not listed.
            if (module != null && version != null && module.startsWith(MODULE_PREFIX)) {
                versions.add(new VersionEntry(module, version));
            }
        }
        // The key is false for the server jar and true for the others, and false sorts first:
        // esl-b, esl-r3server, esl-a become esl-r3server, esl-a, esl-b. The sort is stable, so
        // duplicate titles keep their class path order.
        Collections.sort(versions, Comparator.comparing((VersionEntry entry) -> !SERVER_MODULE.equals(entry.getModule()))
                .thenComparing(VersionEntry::getModule));
        return versions;
    }

    /**
     * The version of the named module, or null when no jar names it.
     */
    public static String getVersion(String module) {
        for (VersionEntry entry : getVersions()) {
            // When a title appears twice, the first after sorting wins, which is the one earliest
            // on the class path.
            if (entry.getModule().equals(module)) {
                return entry.getVersion();
            }
        }
        return null;
    }

    /**
     * True when the server jar is a lab build, i.e. its version is a snapshot.
     */
    public static boolean isLabVersion() {
        String version = getVersion(SERVER_MODULE);
        // The version is compared upper-cased, so "1.2.0-snapshot" also counts as a lab version.
        return version != null && version.toUpperCase().contains(LAB_MARKER);
    }

    /**
     * The server jar's version, URL encoded; empty when it is not known.
     */
    public static String getUrlEncodedR3ServerVersion() {
        String version = getVersion(SERVER_MODULE);
        if (version == null) {
            return "";
        }
        try {
            // Spaces become plus signs, so "1.0 beta" gives "1.0+beta".
            return URLEncoder.encode(version, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this line is not reached in practice.
            throw new IllegalStateException(e);
        }
    }
}
