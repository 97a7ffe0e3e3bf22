package se.tortevio.framecodec;

/**
 * Implemented by class who wishes to allow framecodec to encode them to ir bytes.
 */
public abstract class IRBytesProvider {
    /**
     * Get byte array of this datapackage
     *
     * @param payload Whether PL payload or not
     * @param padding provides the fixed size the message may be padded to
     * @return The data package as a byte array
     */
    public abstract byte[] encode(Boolean payload, PaddedLengthProvider padding);

    /**
     * Pads to HistoricalPaddedLength, i.e. 23 bytes.
     */
    public byte[] encode(Boolean payload) {
        return encode(payload, new HistoricalPaddedLength());
    }

    public byte[] encode() {
        // Non-payload encoding.
        return encode(false);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof IRBytesProvider)) return false;
        final IRBytesProvider other = (IRBytesProvider) o;
        // Compares no data, so any two providers are equal unless a subclass overrides equals and
        // canEqual.
        if (!other.canEqual((Object) this)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof IRBytesProvider;
    }

    @Override
    public int hashCode() {
        // Constant, to stay consistent with the equals above.
        int result = 1;
        return result;
    }
}
