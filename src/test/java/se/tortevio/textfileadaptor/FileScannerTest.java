/*
 * Tests how FileScanner turns wildcard patterns into regular expressions, how it treats flag files
 * across configurations, and that ProcessedFileHistory keeps a file it cannot move. The flag test
 * fills Configuration's static map and steps its static current configuration with
 * setCurrentConfigDataToNext before each scanForFile, so the scanner reads whichever configuration
 * is current at the call. Each test works in its own temporary folder.
 */
package se.tortevio.textfileadaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileScannerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void wildcardPatternMatchesWholeNamesAndKeepsOtherCharactersLiteral() {
        // ? stands for exactly one character and * for any run, even an empty one; dots stay
        // literal and the whole name must match. So items_a..txt matches with * empty, items_12
        // fails on two characters for ?, items_1x2024.txt fails on the literal dot, and the .bak
        // suffix fails the whole-name match.
        String regexp = FileScanner.convertPatternToRegexp("items_?.*.txt");
        assertTrue(Pattern.matches(regexp, "items_1.2024.txt"));
        assertTrue(Pattern.matches(regexp, "items_a..txt"));
        assertFalse(Pattern.matches(regexp, "items_12.2024.txt"));
        assertFalse(Pattern.matches(regexp, "items_1.2024.txt.bak"));
        assertFalse(Pattern.matches(regexp, "items_1x2024.txt"));
        // + and the parentheses are special in regular expressions and must come out quoted.
        assertTrue(Pattern.matches(FileScanner.convertPatternToRegexp("a+b(1).csv"), "a+b(1).csv"));
    }

    /**
     * A flag-file configuration for *.flg with no wait between scans; a lastScan of 0 gives no
     * last scan date.
     */
    private ConfigData flagConfig(int tabId, File scanFolder, long lastScan) {
        ConfigData config = new ConfigData();
        config.setTabId(tabId);
        config.setScanFolderPath(scanFolder.getAbsolutePath());
        config.setFileNamePattern("*.flg");
        config.setFileType(Configuration.FLAGFILE);
        config.setScanInterval(0);
        config.setLastScanDate(lastScan == 0 ? null : new Date(lastScan));
        return config;
    }

    @Test
    public void flagFileWaitingForItsDataIsKeptWhileAnotherConfigurationIsScanned() throws IOException {
        File first = folder.newFolder("first");
        File second = folder.newFolder("second");
        File firstFlag = new File(first, "a.flg");
        assertTrue(firstFlag.createNewFile());
        assertTrue(new File(second, "b.flg").createNewFile());
        File secondData = new File(second, "b.txt");
        assertTrue(secondData.createNewFile());

        Map<Integer, ConfigData> configs = new HashMap<>();
        configs.put(1, flagConfig(1, first, 0));
        configs.put(2, flagConfig(2, second, System.currentTimeMillis() - 60_000));
        Configuration.setConfigDataMap(configs);
        FileScanner scanner = new FileScanner();

        Configuration.setCurrentConfigDataToNext();
        assertEquals(1, Configuration.getCurrentConfigData().getTabId());
        // a.flg has no data file beside it, so this scan returns nothing.
        assertNull(scanner.scanForFile());

        Configuration.setCurrentConfigDataToNext();
        assertEquals(2, Configuration.getCurrentConfigData().getTabId());
        // b.flg has b.txt beside it, and the data file, not the flag, is returned.
        assertEquals(secondData, scanner.scanForFile());
        // The first configuration's waiting flag must survive the scan of the second.
        assertTrue(firstFlag.exists());
    }

    @Test
    public void aFileWhoseCopyToHistoryFailsIsKept() throws IOException {
        File scanFolder = folder.newFolder("scan");
        // A plain file named "processed" keeps the history folder from being made.
        assertTrue(new File(scanFolder, "processed").createNewFile());
        File data = new File(scanFolder, "items.txt");
        assertTrue(data.createNewFile());

        new ProcessedFileHistory().moveFileToHistory(data, false);
        assertTrue(data.exists());
    }
}
