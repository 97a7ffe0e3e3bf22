/*
 * Checks FileDirUtils against real files in a TemporaryFolder. limitFiles must prune only the
 * files that match the filter, keeping the newest by date. zipAll followed by extractZipFile must
 * reproduce a nested tree.
 */
package se.tortevio.basesupport.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileDirUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void limitFilesKeepsTheNewestMatchingFiles() throws IOException {
        File dir = folder.newFolder("backup");
        for (int i = 0; i < 4; i++) {
            File file = new File(dir, "PFI-" + i + ".zip");
            assertTrue(file.createNewFile());
            // Modification times one second apart make PFI-3 the newest and PFI-0 the oldest.
            assertTrue(file.setLastModified(1000000000000L + i * 1000L));
        }
        // This file fails the filter, so it must survive even though it is not among the newest.
        assertTrue(new File(dir, "other.zip").createNewFile());

        // With a limit of 2 and dateComparator, PFI-2 and PFI-3 stay while PFI-0 and PFI-1 are
        // deleted.
        FileDirUtils.limitFiles(dir.getAbsolutePath(), 2, (d, name) -> name.startsWith("PFI"), FileDirUtils.dateComparator);

        String[] left = dir.list();
        // File.list returns names in no guaranteed order, so they are sorted before comparing.
        Arrays.sort(left);
        assertArrayEquals(new String[] { "PFI-2.zip", "PFI-3.zip", "other.zip" }, left);
    }

    @Test
    public void zipAllThenExtractGivesTheSameTree() throws IOException {
        File source = folder.newFolder("source");
        new File(source, "sub").mkdirs();
        // The file sits in a subfolder, so the round trip must keep relative paths, not just file
        // names.
        Files.write(new File(source, "sub/a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        File zip = new File(folder.getRoot(), "out.prc");

        FileDirUtils.zipAll(source.getAbsolutePath(), zip.getAbsolutePath());
        File target = folder.newFolder("target");
        // extractZipFile takes the target folder first and the archive second, the reverse of
        // zipAll's order.
        FileDirUtils.extractZipFile(target.getAbsolutePath(), zip.getAbsolutePath());

        assertEquals("alpha", new String(Files.readAllBytes(new File(target, "sub/a.txt").toPath()), StandardCharsets.UTF_8));
    }
}
