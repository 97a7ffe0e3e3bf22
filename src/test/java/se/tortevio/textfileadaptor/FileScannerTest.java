package se.tortevio.textfileadaptor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

public class FileScannerTest {

    @Test
    public void wildcardPatternMatchesWholeNamesAndKeepsOtherCharactersLiteral() {
        String regexp = FileScanner.convertPatternToRegexp("items_?.*.txt");
        assertTrue(Pattern.matches(regexp, "items_1.2024.txt"));
        assertTrue(Pattern.matches(regexp, "items_a..txt"));
        assertFalse(Pattern.matches(regexp, "items_12.2024.txt"));
        assertFalse(Pattern.matches(regexp, "items_1.2024.txt.bak"));
        assertFalse(Pattern.matches(regexp, "items_1x2024.txt"));
        assertTrue(Pattern.matches(FileScanner.convertPatternToRegexp("a+b(1).csv"), "a+b(1).csv"));
    }
}
