/*
 * Frames an LDDATA_PI command whose body is a PIData object, chosen by the packet info type byte
 * at index 3. Parsing reads that byte, checks that the frame is at least as long as the type
 * requires, and passes the whole provider to the matching PIData class. Encoding asks createFrame
 * for an array sized for the payload, with the command and type codes already set, then lets the
 * PIData fill in its payload and return the finished frame.
 */
package se.tortevio.framecodec.dmdata;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.PaddedLengthProvider;
import se.tortevio.framecodec.dmdata.lddatapi.PIData;
import se.tortevio.framecodec.dmdata.lddatapi.PIDataDataRead;
import se.tortevio.framecodec.dmdata.lddatapi.PIDataFileTransfer;
import se.tortevio.framecodec.dmdata.lddatapi.PIDataFirmware;
import se.tortevio.framecodec.dmdata.lddatapi.PIDataImage;

@EqualsAndHashCode(callSuper = true)
public class DMIRSourceLDDataPI extends DMIRBase {

    @Getter
    private final PIData piData;

    public DMIRSourceLDDataPI(final IRBytesProvider irBytesProvider) {
        super(irBytesProvider, DMIRCommand.LDDATA_PI);

        final byte[] bytes = irBytesProvider.encode(null);

        // fromCode throws for any byte that is not one of the four type codes, so unknown types
        // fail here, before the length check.
        final PIType piType = PIType.fromCode(bytes[3]);

        // For example, a DATA_READ frame needs at least 5 bytes, and a FILE_TRANSFER or IMAGE
        // frame needs at least 19.
        if (bytes.length < piType.getLength()) {
            throw new IllegalArgumentException("Unable to parse command, ir data length smaller than command requirements. Expected <"
                    + piType.getLength() + ">, actual <" + bytes.length + ">.");
        }

        switch (piType) {
            case FILE_TRANSFER:
                this.piData = new PIDataFileTransfer(irBytesProvider);
                break;
            case IMAGE:
                this.piData = new PIDataImage(irBytesProvider);
                break;
            case FIRMWARE:
                this.piData = new PIDataFirmware(irBytesProvider);
                break;
            case DATA_READ:
                this.piData = new PIDataDataRead(irBytesProvider);
                break;
            // Reached only if a PIType constant is added without a matching case here.
            default:
                throw new IllegalArgumentException("Unknown packet info type");
        }
    }

    public DMIRSourceLDDataPI(final PIData data) {
        super(DMIRCommand.LDDATA_PI);

        this.piData = data;
    }

    @Override
    public byte[] encode(final Boolean paddedLength, final PaddedLengthProvider paddedLengthProvider) {
        final byte[] encoded = createFrame(this.getCommand(),
                paddedLength,
                this.piData.getType(),
                paddedLengthProvider,
                this.piData.getPayloadSize());

        return this.piData.fillPayload(encoded);
    }

    public static byte[] createFrame(final DMIRCommand command,
                              final Boolean paddedLength,
                              final PIType pIType,
                              final PaddedLengthProvider paddedLengthProvider,
                              final int payloadSize) {
        Boolean tmp = paddedLength;
        if (tmp == null) {
            tmp = false;
        }

        // The padded length is checked against the command's length, not against the type's length
        // or the payload size.
        if (tmp && paddedLengthProvider.getPaddedLength() < command.getLength()) {
            throw new IllegalArgumentException("Illegal argument combination, you have requested a padded frame, where the frame size is less than the command data size.");
        }

        // The length is the payload size plus either the padded length or the type's base length;
        // for example, DATA_READ with a 10-byte payload gives a 15-byte unpadded array. Bytes 1
        // and 2 and the payload area are left zero for fillPayload.
        final byte[] encoded = new byte[payloadSize + (tmp ? paddedLengthProvider.getPaddedLength() : pIType.getLength())];

        encoded[0] = command.getCode();
        encoded[3] = pIType.getCode();

        return encoded;
    }

    @Override
    public String toString() {
        return "DMIRSourceLDDataPI [piData=" + this.piData + "]";
    }

    @AllArgsConstructor
    public enum PIType {
        FILE_TRANSFER((byte) 0b11110001, (byte)19),
        IMAGE((byte) 0b00000, (byte)19),
        FIRMWARE((byte) 0b11111111, (byte)7),
        DATA_READ((byte) 0b11110000, (byte)5);

        @Getter
        private final byte code;
        @Getter
        private final byte length;

        /**
         * Must list the same codes as the constants above; any other byte throws.
         */
        public static PIType fromCode(final byte code) {
            switch (code) {
                case (byte) 0b11110001:
                    return FILE_TRANSFER;
                case (byte) 0b00000:
                    return IMAGE;
                case (byte) 0b11111111:
                    return FIRMWARE;
                case (byte) 0b11110000:
                    return DATA_READ;
                default:
                    throw new IllegalArgumentException("Unknown packet info type");
            }
        }
    }

}
