/*
 * Checks that ShellCmd.execCommands runs a list of shell commands as one sequence from a start
 * folder. A later command sees the folder that an earlier `cd` entered, and the whole run returns
 * zero only when every command succeeds.
 */
package se.tortevio.basesupport.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShellCmdTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void laterCommandsRunInTheFolderAnEarlierCdEntersAndAFailureStopsTheRun() throws IOException {
        // The commands are POSIX shell tools, so where the file separator is not '/' the test is
        // skipped rather than failed.
        assumeTrue(File.separatorChar == '/');
        File sub = folder.newFolder("LayoutFiles");
        assertTrue(new File(sub, "marker").createNewFile());

        assertEquals(0, ShellCmd.execCommands(Arrays.asList("cd LayoutFiles", "test -f marker"), folder.getRoot(), new StdConsole()));
        // The nonzero status of "false" has to end the run before "touch reached" starts, so the
        // next line finds no such file.
        assertNotEquals(0, ShellCmd.execCommands(Arrays.asList("false", "touch reached"), folder.getRoot(), new StdConsole()));
        assertFalse(new File(folder.getRoot(), "reached").exists());
    }
}
