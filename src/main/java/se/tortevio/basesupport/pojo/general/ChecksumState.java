/*
 * Looked up by the id that a PENDING ChecksumResult carries.
 */
package se.tortevio.basesupport.pojo.general;

/**
 * Outcome of a checksum or LED state check request.
 */
public enum ChecksumState {
    PENDING,
    OK,
    NOT_OK,
    UNKNOWN,
    NO_SUCH_CHECKSUM_REQUEST,
    NO_IMAGE_PROVIDED_AND_NO_IMAGE_IN_CACHE;
}
