/*
 * Enum of drop folder outcomes; convertImageAPI maps a PostImageResult onto the constants the two
 * enums share.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * Result of handling one image from the drop folder, written by name to its result file. An image
 * the image API turns down gives the constant of the same name as the API's result.
 */
public enum DropFolderResult {
    SUCCESS,
    ERROR_WRONG_FORMAT_NO_DIVIDER,
    ERROR_EMPTY_PART,
    ERROR_WRONG_FORMAT_NO_PAGE_OR_FORMAT,
    ERROR_WRONG_FORMAT_NO_PAGE_NO_NUMERIC,
    ERROR_WRONG_FORMAT_NO_OR_WRONG_ITEM_NAME_FORMAT,
    ERROR_UNABLE_TO_PARSE_HEX_FORMAT,
    ERROR_UNABLE_TO_HANDLE_FILE,
    ERROR_MISSING_ITEMID,
    ERROR_MISSING_IMAGE,
    ERROR_UPDATING_ITEM,
    ITEM_DOES_NOT_EXIST,
    NO_MATCHING_ITEM_PROPERTY,
    UNSUPPORTED_IMAGE_TYPE,
    UNABLE_TO_WRITE_IMAGE_TO_DISK;

    /**
     * Any successful image API result gives SUCCESS.
     */
    public static DropFolderResult convertImageAPI(PostImageResult result) {
        // Checked first, so all four success variants, the pending and new-item ones included,
        // collapse to SUCCESS and never reach the switch.
        if (result.isSuccess()) {
            return SUCCESS;
        }
        // A null result has already thrown NullPointerException at isSuccess above.
        switch (result) {
            case ERROR_MISSING_ITEMID:
                return ERROR_MISSING_ITEMID;
            case ERROR_MISSING_IMAGE:
                return ERROR_MISSING_IMAGE;
            case ERROR_UPDATING_ITEM:
                return ERROR_UPDATING_ITEM;
            case ITEM_DOES_NOT_EXIST:
                return ITEM_DOES_NOT_EXIST;
            case NO_MATCHING_ITEM_PROPERTY:
                return NO_MATCHING_ITEM_PROPERTY;
            case UNSUPPORTED_IMAGE_TYPE:
                return UNSUPPORTED_IMAGE_TYPE;
            case UNABLE_TO_WRITE_IMAGE_TO_DISK:
                return UNABLE_TO_WRITE_IMAGE_TO_DISK;
            // Every failing PostImageResult constant shown has its own case, so this only catches
            // failing constants added to PostImageResult without a matching case.
            default:
                return ERROR_UNABLE_TO_HANDLE_FILE;
        }
    }
}
