package se.tortevio.framecodec;

/**
 * Padded length provider that always gives 23 bytes.
 */
public class HistoricalPaddedLength implements PaddedLengthProvider {

    /**
     * Default padding used by IRBytesProvider.encode(Boolean).
     */
    @Override
    public byte getPaddedLength() {
        return 23;
    }
}
