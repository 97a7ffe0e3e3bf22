/*
 * Carries a 16-bit master key in bytes 1 and 2 and two flags in byte 3 of a SET_MASTERKEY_DM
 * frame. The flags are stored inverted on the wire: a set bit 0 means the key is not locked, and a
 * set bit 1 means it is not writable.
 */
package se.tortevio.framecodec.dmdata;

import java.util.Arrays;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.PaddedLengthProvider;
import se.tortevio.framecodec.Utils;

@EqualsAndHashCode(callSuper = true)
public class DMIRSourceSetMasterKeyDM extends DMIRBase {

    private final boolean keyLocked;
    private final boolean keyWritable;

    private final short masterKey;

    public DMIRSourceSetMasterKeyDM(final IRBytesProvider irBytesProvider) {
        super(irBytesProvider, DMIRCommand.SET_MASTERKEY_DM);

        final byte[] bytes = irBytesProvider.encode(null);

        this.masterKey = Utils.bytesToShort(Arrays.copyOfRange(bytes, 1, 3), true);
        // For example, byte 3 equal to 0b10 gives keyLocked true and keyWritable false.
        this.keyLocked = !((bytes[3] & 1) != 0);
        this.keyWritable = !((bytes[3] & 2) != 0);
    }

    public DMIRSourceSetMasterKeyDM(final short masterKey,
                                    final boolean keyLocked,
                                    final boolean keyWritable) {
        super(DMIRCommand.SET_MASTERKEY_DM);

        this.keyLocked = keyLocked;
        this.masterKey = masterKey;
        this.keyWritable = keyWritable;
    }

    @Override
    public byte[] encode(final Boolean paddedLength, final PaddedLengthProvider paddedLengthProvider) {
        final byte[] encoded = encode(this.getCommand(), paddedLength, paddedLengthProvider);

        final byte[] masterKeyBytes = Utils.shortToBytes(this.masterKey, true);

        encoded[1] = masterKeyBytes[0];
        encoded[2] = masterKeyBytes[1];

        // The bits are ORed into whatever the base encode left in byte 3, so a locked, writable
        // key sets neither bit.
        if (!this.keyLocked) {
            encoded[3] = (byte) (encoded[3] | 0b0001);
        }

        if (!this.keyWritable) {
            encoded[3] = (byte) (encoded[3] | 0b0010);
        }

        return encoded;
    }

}
