/*
 * Checks that PricePosterFileFilter accepts only PricePoster .tar.gz files and orders them by a
 * version read from the name.
 */
package se.tortevio.poster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class PricePosterFileFilterTest {

    private final PricePosterFileFilter filter = new PricePosterFileFilter();

    @Test
    public void acceptsFirmwareArchivesAndOrdersThemByVersion() {
        assertTrue(filter.accept(new File("PricePoster-1.12.tar.gz")));
        assertFalse(filter.accept(new File("PricePoster-1.12.zip")));
        assertFalse(filter.accept(new File("BSE32FW-0018.zip")));
        // 1.12 must sort after 1.9, so the version parts are compared as numbers; compared as
        // text, "1.12" would come before "1.9".
        assertTrue(filter.compare(new File("PricePoster-1.12.tar.gz"), new File("PricePoster-1.9.tar.gz")) > 0);
        assertTrue(filter.getSoftwareVersion("1.12") > filter.getSoftwareVersion(new File("PricePoster-0.99.tar.gz")));
    }

    @Test
    public void versionInAnotherFormIsUnknown() {
        // A version that is not two dot-separated numbers, three parts included, gives -1.
        assertEquals(-1, filter.getSoftwareVersion("unknown"));
        assertEquals(-1, filter.getSoftwareVersion("1.2.3"));
    }
}
