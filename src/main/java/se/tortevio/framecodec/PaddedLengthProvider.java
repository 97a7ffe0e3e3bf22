package se.tortevio.framecodec;

/**
 * Getter for the payload length.
 *
 */
public interface PaddedLengthProvider {

    /**
     * Returns how many bytes the provided data block contains,
     * including padding.
     *
     * @return Length of the provided data, padding included.
     */
    byte getPaddedLength();

}
