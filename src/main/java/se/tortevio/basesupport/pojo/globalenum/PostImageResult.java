/*
 * Enum of image API outcomes, each flagged as success or failure; DropFolderResult.convertImageAPI
 * reads the flag first and then maps failures constant by constant.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * Result of posting an item image through the image API. The public APIs report its name.
 */
public enum PostImageResult {
    SUCCESS(true),
    SUCCESS_NEW_ITEM_CREATED(true),
    SUCCESS_PENDING(true),
    SUCCESS_PENDING_NEW_ITEM_CREATED(true),
    ERROR_MISSING_ITEMID(false),
    ERROR_MISSING_IMAGE(false),
    ERROR_UPDATING_ITEM(false),
    ITEM_DOES_NOT_EXIST(false),
    NO_MATCHING_ITEM_PROPERTY(false),
    UNSUPPORTED_IMAGE_TYPE(false),
    UNABLE_TO_WRITE_IMAGE_TO_DISK(false);

    /**
     * Four constants are successes, the pending ones included, so callers test isSuccess rather
     * than comparing with SUCCESS.
     */
    private final boolean success;

    PostImageResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
