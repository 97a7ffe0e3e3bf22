/*
 * Tests the checks on a PRC before it is installed: a file that is no archive is refused with
 * NotValidPrcException, and the PRC's build number must equal the server's. All nine collaborators
 * are null, so a check that touched one of them would throw a NullPointerException instead.
 */
package se.tortevio.prc_new.installer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The checks a PRC file passes before anything of it is installed.
 */
public class PricerPrcInstallerTest {

    private final PricerPrcInstaller installer = new PricerPrcInstaller(null, null, null, null, null, null, null, null, null);

    @Test(expected = NotValidPrcException.class)
    public void aFileThatIsNoArchiveIsNotAValidPrc() throws Exception {
        File file = File.createTempFile("notaprc", ".prc");
        try {
            Files.write(file.toPath(), "not a prc".getBytes("UTF-8"));
            installer.install(file, true);
        } finally {
            file.delete();
        }
    }

    @Test
    public void theBuildNumberMustMatchTheServers() throws Exception {
        installer.checkBuildNumber("7", "7");
        // A different build and a missing one must both be refused; an accepted build reaches the
        // AssertionError, which the catch does not take.
        for (String prcBuildNumber : new String[] { "8", null }) {
            try {
                installer.checkBuildNumber("7", prcBuildNumber);
                throw new AssertionError("accepted build " + prcBuildNumber);
            } catch (NotValidPrcException expected) {
                // refused
            }
        }
    }
}
