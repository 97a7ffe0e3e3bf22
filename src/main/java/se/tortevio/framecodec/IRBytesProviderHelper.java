package se.tortevio.framecodec;

/**
 * Most basic type of byte provider, where result is specified in constructor and simply returned for any call.
 */
public class IRBytesProviderHelper extends IRBytesProvider {

    private final byte[] bytes;

    public IRBytesProviderHelper(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public byte[] encode(Boolean payload, PaddedLengthProvider padding) {
        // Returns the same array every time, ignoring payload and padding.
        return bytes;
    }
}
