/*
 * Checks how R3ServerFileUtil finds the home folder, from a variable value or else the working
 * directory. Also checks that named folders and files resolve beneath that home.
 */
package se.tortevio.basesupport.util;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class R3ServerFileUtilTest {

    @Test
    public void homeComesFromTheVariableElseFromTheWorkingDirectory() {
        String work = new File("work").getAbsolutePath();
        // The variable's value is trimmed before use; null or blank falls back to the working
        // directory, as the next two lines check.
        assertEquals(new File("/srv/store"), R3ServerFileUtil.resolveHome(" /srv/store ", work));
        assertEquals(new File(work), R3ServerFileUtil.resolveHome(null, work));
        assertEquals(new File(work), R3ServerFileUtil.resolveHome("  ", work));
    }

    @Test
    public void foldersAndFilesSitUnderTheHome() {
        // PRICER_HOME and R3SERVER both resolve to the home folder itself, while CONFIG and DATA
        // are its direct subfolders.
        File home = R3ServerFileUtil.R3Folder.PRICER_HOME.getFolder();
        assertEquals(new File(home, "config"), R3ServerFileUtil.R3Folder.CONFIG.getFolder());
        assertEquals(new File(new File(home, "data"), "autostart.prc"),
                R3ServerFileUtil.getFile(R3ServerFileUtil.R3Folder.DATA, "autostart.prc"));
        assertEquals(home, R3ServerFileUtil.R3Folder.R3SERVER.getFolder());
    }
}
