/*
 * Pins the equality contract that cache lookup depends on. FileWrapper equality and hash depend
 * only on file type and name. A FileContentWrapper compares equal to, and hashes like, the plain
 * FileWrapper that describes it.
 */
package se.tortevio.basesupport.pojo.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class FileWrapperTest {

    /**
     * ServerFileSource keys its cache by type and name and finds cached contents by their metadata.
     */
    @Test
    public void contentsEqualTheirMetadataByTypeAndName() {
        // The key has no content type or date, yet it equals the fully listed wrapper, so those
        // fields take no part in equals or hashCode.
        FileWrapper key = new FileWrapper(FileType.Image, "a.png", null);
        FileWrapper listed = new FileWrapper(FileType.Image, "a.png", "image/png", new Date(5));
        FileContentWrapper contents = new FileContentWrapper(listed, "sum", new byte[] {1});

        assertEquals(key, listed);
        assertEquals(key.hashCode(), contents.hashCode());
        // Equality crosses types: the contents side accepts a plain FileWrapper.
        assertTrue(contents.equals(key));
        // Same name but a different type must not match, and the next line checks the reverse
        // case.
        assertFalse(contents.equals(new FileWrapper(FileType.EslFont, "a.png", null)));
        assertFalse(contents.equals(new FileWrapper(FileType.Image, "b.png", null)));
    }
}
