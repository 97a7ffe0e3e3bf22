/*
 * The outcomes of adding a license: success, or the reason it was rejected.
 */
package se.tortevio.license;

public enum LicenseAddResponse {
    SUCCESS,
    INVALID_LICENSE,
    DECRYPTION_ERROR,
    STORE_ID_DOES_NOT_MATCH,
    CHAIN_ID_DOES_NOT_MATCH
}
