/*
 * Checks that VersionParser.readManifest returns a PRC archive's manifest main attributes and
 * throws IOException when the archive has none. Each test writes a real archive into a
 * TemporaryFolder, then opens it as a ZipFile.
 */
package se.tortevio.basesupport.pojo.general;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VersionParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTheManifestOfAPrc() throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // A custom main attribute, so the assertion proves the parsed manifest is the one written,
        // not a default.
        manifest.getMainAttributes().put(new Attributes.Name("Build-Number"), "1234");
        File prc = folder.newFile("a.prc");
        // JarOutputStream writes the given manifest as the archive's first entry before data.txt
        // is added.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(prc), manifest)) {
            out.putNextEntry(new ZipEntry("data.txt"));
        }
        // The archive is opened only after the writer's try block has closed it, so the zip's
        // central directory has already been written.
        try (ZipFile zip = new ZipFile(prc)) {
            assertEquals("1234", VersionParser.readManifest(zip).getMainAttributes().getValue("Build-Number"));
        }
    }

    @Test(expected = IOException.class)
    public void aPrcWithoutManifestIsRejected() throws IOException {
        File prc = folder.newFile("b.prc");
        // A plain ZipOutputStream writes no manifest entry, leaving only data.txt, so readManifest
        // has to throw.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(prc))) {
            out.putNextEntry(new ZipEntry("data.txt"));
        }
        try (ZipFile zip = new ZipFile(prc)) {
            VersionParser.readManifest(zip);
        }
    }
}
