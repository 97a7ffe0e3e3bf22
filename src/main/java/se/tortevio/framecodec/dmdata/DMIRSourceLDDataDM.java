/*
 * Carries a frame number and a raw data block, either for LDDATA_DM or for a subclass that passes
 * its own command to the protected constructors. Parsing reads the frame number from bytes 1 and 2
 * and takes everything from byte 3 onward as data. Encoding writes them back behind the command
 * code at byte 0.
 */
package se.tortevio.framecodec.dmdata;

import java.util.Arrays;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.PaddedLengthProvider;
import se.tortevio.framecodec.Utils;

@EqualsAndHashCode(callSuper = true)
public class DMIRSourceLDDataDM extends DMIRBase {

    private final short frameNumber;
    
    @Getter
    private final byte[] data;

    public DMIRSourceLDDataDM(final IRBytesProvider irBytesProvider) {
        this(irBytesProvider, DMIRCommand.LDDATA_DM);
    }

    protected DMIRSourceLDDataDM(final IRBytesProvider irBytesProvider, final DMIRCommand command) {
        super(irBytesProvider, command);

        final byte[] bytes = irBytesProvider.encode(null);

        this.frameNumber = Utils.bytesToShort(Arrays.copyOfRange(bytes, 1, 3), true);

        // Everything after the three header bytes is taken, so any zero padding at the end of a
        // padded frame becomes part of data.
        this.data = Arrays.copyOfRange(bytes, 3, bytes.length);
    }

    public DMIRSourceLDDataDM(final short frameNumber, final byte[] data) {
        this(frameNumber, data, DMIRCommand.LDDATA_DM);
    }

    protected DMIRSourceLDDataDM(final short frameNumber, final byte[] data, final DMIRCommand command) {
        super(command);

        // The array is stored as given, so later changes the caller makes to it show up in getData
        // and in encoded frames.
        this.data = data;
        this.frameNumber = frameNumber;
    }

    @Override
    public byte[] encode(final Boolean paddedLength, final PaddedLengthProvider paddedLengthProvider) {
        Boolean tmp = paddedLength;
        // A null padding flag is treated as unpadded.
        if (tmp == null) {
            tmp = false;
        }

        if (tmp && paddedLengthProvider.getPaddedLength() < getCommand().getLength()) {
            throw new IllegalArgumentException("Illegal argument combination, you have requested a padded frame, where the frame size is less than the command data size.");
        }

        // An unpadded frame is the three header bytes plus the data; for example, 4 data bytes
        // give a 7-byte frame. A padded frame takes the provider's length, and bytes after the
        // data stay zero.
        final byte[] encoded = new byte[tmp ? (int) paddedLengthProvider.getPaddedLength() : this.data.length + 3];

        encoded[0] = this.getCommand().getCode();

        final byte[] frameNumberBytes = Utils.shortToBytes(this.frameNumber, true);

        encoded[1] = frameNumberBytes[0];
        encoded[2] = frameNumberBytes[1];

        for (int i = 3; i < this.data.length + 3; i++) {
            encoded[i] = this.data[i - 3];
        }

        return encoded;
    }

    @Override
    public String toString() {
        // Only the frame number is printed, not the data.
        return "DMIRSourceLDDataDM [frameNumber=" + this.frameNumber + "]";
    }

}
