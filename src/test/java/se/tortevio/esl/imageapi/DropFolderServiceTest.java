/*
 * Feeds DropFolderService image files whose names hold an item id and a page, and checks which
 * names get posted and which DropFolderResult each bad name gets. The posting callback records
 * item and page, so the final list shows what was parsed from the accepted names. Every file is a
 * real one-byte file in a temporary folder, except one path that is never created.
 */
package se.tortevio.esl.imageapi;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.tortevio.basesupport.pojo.globalenum.DropFolderResult;
import se.tortevio.basesupport.pojo.globalenum.PostImageResult;

public class DropFolderServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsItemAndPageFromTheFileNameAndRejectsOtherNames() throws Exception {
        List<String> posted = new ArrayList<>();
        // The callback always reports SUCCESS, so every failure comes from parsing the name or
        // reading the file.
        DropFolderService service = new DropFolderService((itemId, page, image, resizePolicy, updateTime) -> {
            posted.add(itemId + "/" + page);
            return PostImageResult.SUCCESS;
        }, null, null);

        // The last underscore splits the item from the page, so a_b_2a gives item a_b and page 2.
        assertEquals(DropFolderResult.SUCCESS, service.readAndPostImage(image("a_b_2a.png")));
        // With the suffix X the item part is read as hex, and 343731 is posted as item 471, as the
        // final list shows.
        assertEquals(DropFolderResult.SUCCESS, service.readAndPostImage(image("343731_1X.png")));
        // No underscore, an empty item, a two-digit page, a non-numeric page, the unknown suffix b
        // and a non-hex item each get their own result, and none is posted.
        assertEquals(DropFolderResult.ERROR_WRONG_FORMAT_NO_DIVIDER, service.readAndPostImage(image("4711.png")));
        assertEquals(DropFolderResult.ERROR_EMPTY_PART, service.readAndPostImage(image("_1a.png")));
        assertEquals(DropFolderResult.ERROR_WRONG_FORMAT_NO_PAGE_OR_FORMAT, service.readAndPostImage(image("4711_12a.png")));
        assertEquals(DropFolderResult.ERROR_WRONG_FORMAT_NO_PAGE_NO_NUMERIC, service.readAndPostImage(image("4711_aa.png")));
        assertEquals(DropFolderResult.ERROR_WRONG_FORMAT_NO_OR_WRONG_ITEM_NAME_FORMAT, service.readAndPostImage(image("4711_1b.png")));
        assertEquals(DropFolderResult.ERROR_UNABLE_TO_PARSE_HEX_FORMAT, service.readAndPostImage(image("47z_1x.png")));
        // A path that was never created fails in file handling rather than in name parsing.
        assertEquals(DropFolderResult.ERROR_UNABLE_TO_HANDLE_FILE, service.readAndPostImage(folder.getRoot() + "/gone_1a.png"));
        // Only the two valid names reached the callback, in call order.
        assertEquals("[a_b/2, 471/1]", posted.toString());
    }

    /**
     * Creates a real one-byte file so that the service has something to read, and returns its full
     * path.
     */
    private String image(String name) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), new byte[] { 1 });
        return file.getPath();
    }
}
