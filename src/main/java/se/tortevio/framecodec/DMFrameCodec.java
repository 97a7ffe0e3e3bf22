package se.tortevio.framecodec;

public final class DMFrameCodec {

    private DMFrameCodec() {
        // Not instantiable
    }

    /**
     * Parse IR-frame data.
     *
     * @param irBytesProvider provider of the IR data
     * @return the parsed source
     */
    public static IRSource<DMIRCommand> parse(IRBytesProvider irBytesProvider) {
        // The payload flag is passed as null.
        byte[] data = irBytesProvider.encode(null);
        // The first byte selects the command, so at least one byte is required.
        if (data == null || data.length < 1) {
            throw new IllegalArgumentException("Unable to parse command, ir data length zero or null.");
        }

        // Unknown codes give a DMIRSourceUnknown source rather than an exception.
        return DMIRCommand.fromCode(data[0]).createSource(irBytesProvider);
    }

    /**
     * Creates a bytes provider for the given source, for later transmission.
     *
     * @param irSource source to serialize
     * @return bytes provider of the source
     */
    public static IRBytesProvider serialize(IRSource<DMIRCommand> irSource) {
        // Throws IllegalArgumentException when the command's factory rejects the source type;
        // NOT_A_DM_IR_COMMAND yields null.
        return irSource.getCommand().createBytesProvider(irSource);
    }
}
