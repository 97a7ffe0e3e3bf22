/*
 * Builds and parses a SET_BASE_PAGEn_DM frame with the page in byte 1, a page set packed by Utils
 * as a two-byte register in bytes 2 and 3, the display update type in byte 4, and a 16-bit
 * interval in bytes 5 and 6. Values come either from a received frame or from the validating
 * constructor, and encode writes them back at the same offsets.
 */
package se.tortevio.framecodec.dmdata;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.PaddedLengthProvider;
import se.tortevio.framecodec.Utils;

@EqualsAndHashCode(callSuper = true)
public class DMIRSourceSetBasePageNDM extends DMIRBase {

    public enum DisplayUpdateType {
        ALWAYS((byte) 0b00000),
        NEVER((byte) 0b11110000),
        AS_NEEDED((byte) 0b00001);
        private byte code;

        private DisplayUpdateType(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Only 0 and 0b11110000 are matched, and every other byte, including 1, decodes as
         * AS_NEEDED, so unlike PIType this never throws.
         */
        public static DisplayUpdateType fromCode(final byte code) {
            switch (code) {
                case 0:
                    return ALWAYS;
                case (byte) 0b11110000:
                    return NEVER;
                default:
                    return AS_NEEDED;
            }
        }
    }

    private final byte page;
    private final Set<Byte> pages;
    private final DisplayUpdateType updateType;
    private final short interval;

    public DMIRSourceSetBasePageNDM(final IRBytesProvider irBytesProvider) {
        super(irBytesProvider, DMIRCommand.SET_BASE_PAGEn_DM);

        final byte[] bytes = irBytesProvider.encode(null);

        this.page = bytes[1];
        // Utils.zeroBitRegisters turns the two-byte value into the page set, and encode reverses
        // this with Utils.registersToBytes.
        this.pages = Utils.zeroBitRegisters(Utils.bytesToShort(Arrays.copyOfRange(bytes, 2, 4), true));
        this.updateType = DisplayUpdateType.fromCode(bytes[4]);
        this.interval = Utils.bytesToShort(Arrays.copyOfRange(bytes, 5, 7), true);
    }

    /**
     * The parameter order puts interval before updateType, the reverse of their order in the
     * frame.
     */
    public DMIRSourceSetBasePageNDM(final byte page,
                                    final Set<Byte> pages,
                                    final short interval,
                                    final DisplayUpdateType updateType) {
        super(DMIRCommand.SET_BASE_PAGEn_DM);

        if (page < 0 || page > 8) {
            throw new IllegalArgumentException("Illegal new page. Page must be between 0 and 14 inclusive. Argument: " + page);
        }

        // Converted only to validate the page set; the result is not kept
        Utils.registersToBytes(pages);

        // A null set is replaced by an empty one, so encode has a set to pack.
        this.pages = pages == null ? new HashSet<Byte>() : pages;
        this.page = page;
        this.updateType = updateType;
        this.interval = interval;
    }

    @Override
    public byte[] encode(final Boolean paddedLength, final PaddedLengthProvider paddedLengthProvider) {
        final byte[] encoded = encode(this.getCommand(), paddedLength, paddedLengthProvider);

        encoded[1] = this.page;

        final byte[] pageBytes = Utils.registersToBytes(this.pages);

        encoded[2] = pageBytes[0];
        encoded[3] = pageBytes[1];

        // The update type's code goes out as stored, so a frame parsed with an unmatched byte
        // re-encodes with AS_NEEDED's code rather than the original byte.
        encoded[4] = this.updateType.getCode();

        final byte[] intervalBytes = Utils.shortToBytes(this.interval, true);
        encoded[5] = intervalBytes[0];
        encoded[6] = intervalBytes[1];

        return encoded;
    }

}
