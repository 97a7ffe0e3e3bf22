/*
 * Reads and writes a PAGE_CRC_OK frame: the page number is byte 1 and the 16-bit CRC occupies
 * bytes 2 and 3. The frame array comes from the base encode for this command before the two fields
 * are copied in.
 */
package se.tortevio.framecodec.dmdata;

import java.util.Arrays;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.PaddedLengthProvider;
import se.tortevio.framecodec.Utils;

@EqualsAndHashCode(callSuper = true)
public class DMIRSourcePageCRCOK extends DMIRBase {

    private final byte page;
    private final short crc;

    public DMIRSourcePageCRCOK(final IRBytesProvider irBytesProvider) {
        super(irBytesProvider, DMIRCommand.PAGE_CRC_OK);

        final byte[] bytes = irBytesProvider.encode(null);

        this.page = bytes[1];
        // Decoded with the same flag encode gives shortToBytes, so the CRC survives a parse and
        // re-encode unchanged.
        this.crc = Utils.bytesToShort(Arrays.copyOfRange(bytes, 2, 4), true);
    }

    public DMIRSourcePageCRCOK(final byte page, final short crc) {
        super(DMIRCommand.PAGE_CRC_OK);

        this.page = page;
        this.crc = crc;
    }

    @Override
    public byte[] encode(final Boolean paddedLength, final PaddedLengthProvider paddedLengthProvider) {
        final byte[] encoded = encode(this.getCommand(), paddedLength, paddedLengthProvider);

        encoded[1] = this.page;

        final byte[] valueBytes = Utils.shortToBytes(this.crc, true);

        encoded[2] = valueBytes[0];
        encoded[3] = valueBytes[1];

        return encoded;
    }

}
