/*
 * Holds the 16-bit value of an LDACC_DM command and converts it to and from a frame, with the
 * command code at byte 0 and the value in bytes 1 and 2.
 */
package se.tortevio.framecodec.dmdata;

import java.util.Arrays;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.PaddedLengthProvider;
import se.tortevio.framecodec.Utils;

@EqualsAndHashCode(callSuper = true)
public class DMIRSourceLDAccDM extends DMIRBase {

    private final short accValue;

    public DMIRSourceLDAccDM(final IRBytesProvider irBytesProvider) {
        super(irBytesProvider, DMIRCommand.LDACC_DM);

        final byte[] bytes = irBytesProvider.encode(null);

        // Decoded with the same flag that encode passes to Utils.shortToBytes, so a parsed frame
        // encodes back to the same two value bytes.
        this.accValue = Utils.bytesToShort(Arrays.copyOfRange(bytes, 1, 3), true);
    }

    public DMIRSourceLDAccDM(final short accValue) {
        super(DMIRCommand.LDACC_DM);

        this.accValue = accValue;
    }

    @Override
    public byte[] encode(final Boolean paddedLength, final PaddedLengthProvider paddedLengthProvider) {
        // The base encode builds the frame for the command, and only the two value bytes are
        // written into it here.
        final byte[] encoded = encode(this.getCommand(), paddedLength, paddedLengthProvider);

        final byte[] valueBytes = Utils.shortToBytes(this.accValue, true);

        encoded[1] = valueBytes[0];
        encoded[2] = valueBytes[1];

        return encoded;
    }

}
