/*
 * Maps internal ResultCode values to PFI error codes, each constant carrying a code string such as
 * E36 for SYNTAX_ERROR. resolve folds the many result codes into this smaller set, and
 * getErrorCode yields the string for a constant. Some constants, such as EMPTY_DATAFILE and
 * UNABLE_TO_OPEN_DATA_FILE, are never returned by resolve and are used directly, as the data file
 * parser does when raising PfiException.
 */
package se.tortevio.esl.backoffice.pfi;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;

public enum PfiErrorCode {

    SUCCESS("E00"),
    NO_LINKED_ESL("E01"),
    TRANSMISSION_FAILED("E04"),
    SIGNATURE_MISMATCH("E08"),
    EMPTY_DATAFILE("E19"),
    PFI_INTERRUPTED("E21"),
    UNABLE_TO_OPEN_DATA_FILE("E25"),
    RESULT_FILE_AT_DEFAULT_LOCATION("E27"),
    UNKNOWN_PFI_MESSAGE("E29"),
    SYNTAX_ERROR("E36"),
    SEMANTIC_ERROR("E37"),
    TARGETLINK_FAILED("E39"),
    UNKNOWN_SYSTEMPARAMETER("E41"),
    UNKNOWN_ITEM("E50"),
    SUCCESS_NEW_ITEM("E51"),
    UNKNOWN_ESL("E52"),
    UNKNOWN_MODEL("E54"),
    UNKNOWN_OVERLAY("E56"),
    ESL_ALREADY_LINKED("E60"),
    SUBCELL_CHANGED_TO_DEFAULT("E62"),
    NO_SUBCELLS("E63"),
    INCORRECT_DATE_FORMAT("E64"),
    LICENSE_ERROR("E65"),
    TRUNCATED("E66"),
    SIC_TIMED_UPDATE_ERROR("E67"),
    SIC_ALREADY_EXISTS("E68"),
    SIC_EXISTS_AS_ITEMID("E69"),
    INVALID_LINK_ORDER("E70"),
    NO_LINK_ORDER_AVAILABLE("E71"),
    LINK_ORDER_ALREADY_LINKED("E72"),
    LINK_ORDER_ON_NON_MULTI_ITEM_MODEL("E74"),
    ITEMID_UNLINK_LINK_ORDER_SPECIFED("E75"),
    MODEL_CHANGE_NOT_ALLOWED("E76"),
    DUPLICATED_PLID("E77"),
    LINK_DOES_NOT_EXIST("E78"),
    INVALID_ESL_BARCODE("E79"),
    FLASH_NOT_SUPPORTED("E80"),
    NOT_LICENSED("E81"),
    PROPERTY_FORMAT("E82"),
    UNKNOWN_ERROR("EEE");

    private static final Logger log = LogManager.getLogger(PfiErrorCode.class);
    /**
     * Code string passed to the constructor; getErrorCode returns it unchanged.
     */
    private String errorCode;

    PfiErrorCode(String code) {
        errorCode = code;
    }

    /**
     * Returns a non-null constant in every case: a null input or a result code without a case is
     * logged and reported as UNKNOWN_ERROR.
     */
    public static PfiErrorCode resolve(ResultCode resultCode) {
        if (null == resultCode) {
            log.error("L52693 : Result code unavailable.");
            return UNKNOWN_ERROR;
        }
        // Several result codes share one target; every SUCCESS_ variant except SUCCESS_NEW_ITEM
        // and SUCCESS_LINK_DEPARTMENT_SWITCHED_TO_DEFAULT maps to SUCCESS.
        switch (resultCode) {
            case SUCCESS:
                return SUCCESS;
            case SUCCESS_LABEL_RELINKED_TO_NEW_ITEM:
                return SUCCESS;
            case SUCCESS_REQUEST_DROPPED_DUE_TO_ROAMING:
                return SUCCESS;
            case SUCCESS_LINK_AT_PREVIOUS_HOME_TRX_LIST:
                return SUCCESS;
            case SUCCESS_LINK_DEPARTMENT_SWITCHED_TO_HOME_TRX:
                return SUCCESS;
            case SUCCESS_LABEL_POSITION_RELINKED_TO_NEW_ITEM:
                return SUCCESS;
            case SUCCESS_NEW_ITEM:
                return SUCCESS_NEW_ITEM;

            // This success variant is reported as SUBCELL_CHANGED_TO_DEFAULT rather than SUCCESS.
            case SUCCESS_LINK_DEPARTMENT_SWITCHED_TO_DEFAULT:
                return SUBCELL_CHANGED_TO_DEFAULT;

            case ERROR_DUPLICATE_PLID:
                return DUPLICATED_PLID;
            case ERROR_ILLEGAL_LINK_POSITION_SPECIFIED_FOR_NON_MULTI_ITEM:
                return LINK_ORDER_ON_NON_MULTI_ITEM_MODEL;
            case ERROR_INVALID_LINK_POSITION_PROVIDED:
                return INVALID_LINK_ORDER;
            case ERROR_INVALID_DATE_FORMAT:
                return INCORRECT_DATE_FORMAT;
            case ERROR_INVALID_MODEL:
                return UNKNOWN_MODEL;
            // ERROR_INVALID_PL_PRODUCT has no code of its own and is reported as SEMANTIC_ERROR,
            // the same as ERROR_SEMANTIC_ERROR.
            case ERROR_INVALID_PL_PRODUCT:
                return SEMANTIC_ERROR;
            case ERROR_ITEMID_UNLINK_LINK_POSITION_SPECIFIED:
                return ITEMID_UNLINK_LINK_ORDER_SPECIFED;
            // Both ERROR_ITEM_DOES_NOT_EXIST and ERROR_NO_SUCH_ITEM map to UNKNOWN_ITEM.
            case ERROR_ITEM_DOES_NOT_EXIST:
                return UNKNOWN_ITEM;
            case ERROR_LABEL_ALREADY_LINKED:
                return ESL_ALREADY_LINKED;
            case ERROR_MODEL_CHANGE_NOT_ALLOWED:
                return MODEL_CHANGE_NOT_ALLOWED;
            case ERROR_MULTI_ITEM_LINK_ESL_FULL_NO_LINK_POSITION_PROVIDED:
                return NO_LINK_ORDER_AVAILABLE;
            case ERROR_MULTI_ITEM_POSITION_ALREADY_LINKED:
                return LINK_ORDER_ALREADY_LINKED;
            case ERROR_NO_LABELS_LINKED:
                return NO_LINKED_ESL;
            // ERROR_NO_LINK reports UNKNOWN_ESL, while ERROR_LINK_DOES_NOT_EXIST has its own
            // mapping below.
            case ERROR_NO_LINK:
                return UNKNOWN_ESL;
            // Three different subcell and link-department result codes all report NO_SUBCELLS.
            case ERROR_NO_SUBCELLS:
                return NO_SUBCELLS;
            case ERROR_NO_LINK_DEPARTMENTS:
                return NO_SUBCELLS;
            case ERROR_NO_BACKOFFICE_LINK_DEPARTMENT:
                return NO_SUBCELLS;
            case ERROR_NO_SUCH_ITEM:
                return UNKNOWN_ITEM;
            case ERROR_SYNTAX_ERROR:
                return SYNTAX_ERROR;
            case ERROR_SIC_ALREADY_EXISTS:
                return SIC_ALREADY_EXISTS;
            case ERROR_SIC_EXITS_AS_ITEMID:
                return SIC_EXISTS_AS_ITEMID;
            case ERROR_SIC_TIMED_UPDATE_ERROR:
                return SIC_TIMED_UPDATE_ERROR;
            case ERROR_SEMANTIC_ERROR:
                return SEMANTIC_ERROR;
            case ERROR_SIGNATURE_MISMATCH:
                return SIGNATURE_MISMATCH;
            case ERROR_LINK_DOES_NOT_EXIST:
                return LINK_DOES_NOT_EXIST;
            case ERROR_TRUNCATED:
                return TRUNCATED;
            case ERROR_INVALID_BARCODE:
                return INVALID_ESL_BARCODE;
            case ERROR_FLASH_NOT_SUPPORTED:
                return FLASH_NOT_SUPPORTED;
            case ERROR_NOT_LICENSED:
                return NOT_LICENSED;
            case ERROR_PROPERTY_FORMAT:
                return PROPERTY_FORMAT;
            // A ResultCode without a case here is logged and surfaces as EEE.
            default:
                log.error("L52697 : Unknown result code: " + resultCode.name());
                return UNKNOWN_ERROR;
        }
    }

    /**
     * Example: TRUNCATED gives "E66" and UNKNOWN_ERROR gives "EEE".
     */
    public String getErrorCode() {
        return errorCode;
    }
}
