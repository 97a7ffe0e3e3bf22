/*
 * Checks that JarVersionParser.getVersions keeps only the two esl- titled manifests, drops the
 * spring-core one and a manifest with no attributes, and returns esl-r3server first although it
 * was third in the input.
 */
package se.tortevio.commons.version;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.Test;

import se.tortevio.basesupport.pojo.general.VersionEntry;

public class JarVersionParserTest {

    /**
     * Builds a manifest that holds only two main attributes, the implementation title and version,
     * which become the name and version of a VersionEntry.
     */
    private static Manifest manifest(String title, String version) {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_TITLE, title);
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        return manifest;
    }

    @Test
    public void onlyServerModulesAreListedWithTheServerJarFirst() {
        List<VersionEntry> versions = JarVersionParser.getVersions(Arrays.asList(manifest("esl-eslconfig", "v1.2.0"),
                manifest("spring-core", "4.3.30"), manifest("esl-r3server", "v2.13.4-SNAPSHOT"), new Manifest()));

        // Four manifests go in and two come out; the order is not the input order, because
        // esl-r3server moves ahead of esl-eslconfig.
        assertEquals(2, versions.size());
        assertEquals(new VersionEntry("esl-r3server", "v2.13.4-SNAPSHOT"), versions.get(0));
        assertEquals(new VersionEntry("esl-eslconfig", "v1.2.0"), versions.get(1));
    }
}
