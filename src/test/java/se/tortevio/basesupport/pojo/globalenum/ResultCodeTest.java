/*
 * Checks how ResultCode classifies codes as success or failure, and how DropFolderResult maps
 * image-API results onto drop-folder results.
 */
package se.tortevio.basesupport.pojo.globalenum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultCodeTest {

    @Test
    public void successPendingAndFailureAreTold() {
        assertTrue(ResultCode.SUCCESS_NEW_ITEM.isSuccess());
        assertFalse(ResultCode.SUCCESS_NEW_ITEM.isFailed());
        // PENDING is neither a success nor a failure, so callers must test both methods rather
        // than negating one of them.
        assertFalse(ResultCode.PENDING.isSuccess());
        assertFalse(ResultCode.PENDING.isFailed());
        assertTrue(ResultCode.ERROR_NO_LINK.isFailed());
        assertTrue(ResultCode.INTERNAL_ERROR.isFailed());
    }

    @Test
    public void dropFolderReportsTheImageApiError() {
        assertEquals(DropFolderResult.UNSUPPORTED_IMAGE_TYPE, DropFolderResult.convertImageAPI(PostImageResult.UNSUPPORTED_IMAGE_TYPE));
        // A pending image-API result still counts as SUCCESS for the drop folder.
        assertEquals(DropFolderResult.SUCCESS, DropFolderResult.convertImageAPI(PostImageResult.SUCCESS_PENDING));
    }
}
