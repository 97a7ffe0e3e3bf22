/*
 * Enum of flash-LED outcomes; two are successes, one of them for a request dropped while the label
 * roams.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * Result of a request to flash a label's LED.
 */
public enum FlashLedResult {
    SUCCESS,
    SUCCESS_REQUEST_DROPPED_DUE_TO_ROAMING,
    ERROR_INVALID_BARCODE,
    ERROR_UNKNOWN_DEVICE_TYPE,
    ERROR_NOT_LINKED,
    ERROR_FLASH_NOT_SUPPORTED_BY_ESL,
    UNKNOWN;
}
