/*
 * Builds the byte frames sent to price labels, one static builder per command, with no shared
 * state. Most builders go through buildFrameWithPayload, which lays out a common header: an
 * address byte with bit 7 set, four label-id bytes, a command byte (code ORed with flags), a
 * packed parameter byte, two data bytes in swapped order, an optional variable part, and a
 * two-byte CRC over everything before it. buildCommandFrame, buildButtonFrame, buildTwoValueFrame
 * and buildBeepFrame write fixed-length forms of the same header directly. The private encoders
 * pack small settings into one byte by shifting one value left by three or four bits and ORing in
 * another.
 */
package se.tortevio.pricerlabel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.framecodec.CRCCalculator;
import se.tortevio.framecodec.IRCommand;
import se.tortevio.framecodec.Utils;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLED;

public final class PLFrameSpecification {

    private static final Logger LOGGER = LogManager.getLogger(PLFrameSpecification.class);

    public static final byte FLAG_CLEAR = 0x00;
    public static final byte PARAM_CLEAR = 0x00;

    /**
     * ORed with a command code so that bit 7 of the command byte (frame byte 5) is set; FLAG_CLEAR
     * leaves the code as it is.
     */
    public static final byte FLAG_SET = (byte) (1 << 7); // 0x80;
    public static final byte PARAM_SET = (byte) (1 << 7); // 0x80;

    /**
     * Two zero bytes used as BATOK data, so frame bytes 7 and 8 are zero.
     */
    private static final byte[] PADDING = new byte[] {FLAG_CLEAR, FLAG_CLEAR};

    /**
     * isEnable only decides bit 7 of the command byte; the parameter byte is zero and the frame is
     * 11 bytes.
     */
    public static byte[] buildBatokFrame(long plId, byte address, boolean isEnable) {
        return PLFrameSpecification.buildCommandFrame(IRCommand.BATOK.getCode(), isEnable ? PLFrameSpecification.FLAG_SET
                : PLFrameSpecification.FLAG_CLEAR, address, Utils.longToBytes(plId), PADDING, PLFrameSpecification.PARAM_CLEAR);
    }

    /**
     * Data is null, so bytes 7 and 8 keep their zero value; the command byte always has bit 7 set.
     */
    public static byte[] buildLobatFrame(long plId, byte address) {
        return buildCommandFrame(IRCommand.LOBAT.getCode(), PLFrameSpecification.FLAG_SET, address, Utils.longToBytes(plId), null,
                PLFrameSpecification.PARAM_CLEAR);
    }

    /**
     * The flags argument becomes the whole command byte, since the extra flags are zero. The crc
     * array is not used as the trailing CRC: it is placed as the variable part after byte 8, and a
     * fresh CRC is appended after it.
     */
    public static byte[] buildFrame(byte flags, byte address, byte[] barcodeAddress, byte[] data, byte[] crc, byte checksum) {

        return buildFrameWithPayload(flags, (byte) 0, address, barcodeAddress, data, crc, checksum);
    }

    /**
     * Reversed doesn't say much about how the build is different, just the order of some items is reversed.
     */
    public static byte[] buildReversedFrame(long plId, byte address, byte flags, int features, byte timeBetweenFlashes,
            IRCommand buildFrom) {
        // The flags value goes into the parameter byte, while the command byte gets FLAG_SET; for
        // example flags 2 and timeBetweenFlashes 5 give (2<<3)|5 = 0x15.
        byte checksum = (byte) ((byte) (flags << 3) | timeBetweenFlashes);
        byte[] plDataReversed = Utils.intToBytes(features, false);
        // This swap cancels the swap in buildFrameWithPayload, so frame bytes 7 and 8 receive
        // elements 0 and 1 of the intToBytes result in that order.
        byte first = plDataReversed[0];
        plDataReversed[0] = plDataReversed[1];
        plDataReversed[1] = first;
        return buildFrameWithPayload(buildFrom.getCode(), FLAG_SET, address, Utils.longToBytes(plId), plDataReversed, null, checksum);
    }

    public static byte[] buildScroll1ntFrame(byte address, int eslTimeout, byte blinkSettings, short eslInterval) {

        // The four label-id bytes are all zero, and the eslTimeout bytes form the variable part,
        // so the frame length is 11 plus the length of the intToBytes result.
        return buildFrameWithPayload(IRCommand.SCROLL1nt.getCode(), FLAG_SET, address, new byte[4], Utils.intToBytes(eslTimeout, false), null,
                encodeIntervalCode(blinkSettings, eslInterval));

    }

    /**
     * Maps the supported interval values to a code in the low three bits, with the blink setting
     * above them. For example blink 2 and interval 30 give (2<<3)|3 = 0x13, and an interval
     * missing from the list, such as 60, gets code 0 and gives 0x10.
     */
    private static byte encodeIntervalCode(byte blinkSetting, short eslInterval) {
        byte encodedIntervalCode;
        switch (eslInterval) {
            case 4:
                encodedIntervalCode = 0x01;
                break;
            case 8:
                encodedIntervalCode = 0x02;
                break;
            case 30:
                encodedIntervalCode = 0x03;
                break;
            case 480:
                encodedIntervalCode = 0x04;
                break;
            case 1800:
                encodedIntervalCode = 0x05;
                break;
            case 3600:
                encodedIntervalCode = 0x06;
                break;
            case 5400:
                encodedIntervalCode = 0x07;
                break;
            default:
                encodedIntervalCode = 0x00;
                break;
        }
        return (byte) ((blinkSetting << 3) | encodedIntervalCode);
    }

    public static byte[] buildLd2ByteFrame(long plId, byte address, short display, short data) {
        // The short is widened to long, and only elements 1 and 0 of the result are kept, in that
        // order, as the two-byte variable part.
        byte[] dataRaw = Utils.longToBytes(data);
        byte[] dataReverse = new byte[] {dataRaw[1], dataRaw[0]};

        // Fixed parameter byte; buildLd2ByteFrameWithParams builds the same frame with this byte
        // computed from its arguments.
        byte checksum = (byte) 0xF0;

        // The display value lands in bytes 7 and 8 through the usual swap, and the two data bytes
        // make the frame 13 bytes long.
        return buildFrameWithPayload(IRCommand.LD2BYTE.getCode(), FLAG_SET, address, Utils.longToBytes(plId),
                Utils.shortToBytes(display, false), dataReverse, checksum);
    }

    public static byte[] buildLd2ByteFrameWithParams(long plId, byte address, short display, short data, byte checksumEslOffset,
            byte checksumWidth) {

        byte[] dataRaw = Utils.longToBytes(data);
        byte[] dataReverse = new byte[] {dataRaw[1], dataRaw[0]};

        // For example offset 3 and width 4 give (3<<3)|4 = 0x1C; the byte cast drops offset bits
        // that are shifted past bit 7.
        byte checksum = (byte) ((byte) (checksumEslOffset << 3) | checksumWidth);

        return buildFrameWithPayload(IRCommand.LD2BYTE.getCode(), FLAG_SET, address, Utils.longToBytes(plId),
                Utils.shortToBytes(display, false), dataReverse, checksum);
    }

    public static byte[] buildLdbModeFrame(byte address, short display, long plId, byte[] colors, byte blinkMode) {
        // The colors array is the variable part (null gives an 11-byte frame), and blinkMode is
        // the parameter byte.
        return PLFrameSpecification.buildFrameWithPayload(IRCommand.LDBMODE.getCode(), FLAG_SET, address, Utils.longToBytes(plId),
                Utils.shortToBytes(display, false), colors, blinkMode);
    }

    public static byte[] buildLdDataNFrame(long plId, byte address, int offset, short length, byte[] dataToLoad, byte checksum) {

        // The parameter byte packs the low five bits of offset above the checksum bits; see
        // encodeShiftedByte.
        return buildFrameWithPayload(IRCommand.LDDATAn.getCode(), FLAG_SET, address, Utils.longToBytes(plId),
                Utils.shortToBytes(length, false), dataToLoad, (byte) encodeShiftedByte(offset, checksum));
    }

    public static byte[] buildLdPageNFrame(long plId, byte address, byte tempMode, short dataAddr, byte[] dataToLoad, byte rtFet, byte ldNext,
            byte tkFet, byte pgRepeatMode, byte fps, byte paef, byte modFr, int baseFreq, byte fetWidth) {

        // The page is always 32 bytes. dataToLoad must not be longer than that, or arraycopy
        // throws. Any of its bytes from index 23 on are overwritten by the trailer written below,
        // so only the first 23 bytes keep their content.
        byte data[] = new byte[32];
        System.arraycopy(dataToLoad, 0, data, 0, dataToLoad.length);

        // CRC of the page data as given
        byte[] crc16 = CRCCalculator.computeCrcBytes(dataToLoad, dataToLoad.length);
        data[23] = crc16[0];
        data[24] = crc16[1];

        byte[] baseFreqBytes = Utils.intToBytes(baseFreq, false);
        // The two base-frequency bytes are stored as elements 1 then 0, the same swapped order
        // used for data bytes in the frame header.
        data[25] = baseFreqBytes[1];
        data[26] = baseFreqBytes[0];

        // Each packed byte holds the first value shifted left by three and the second in the low
        // three bits.
        data[27] = packBitFields(rtFet, tkFet);
        data[28] = packBitFields(ldNext, pgRepeatMode);

        data[29] = packNibbles(fps, paef);

        data[30] = fetWidth;

        data[31] = modFr;

        // The frame is 43 bytes (11 plus the 32-byte page). The parameter byte is tempMode<<3 with
        // the hard-load bit clear.
        return buildFrameWithPayload(IRCommand.LDPAGEn.getCode(), FLAG_SET, address, Utils.longToBytes(plId),
                Utils.shortToBytes(dataAddr, false), data, encodeFlagByte(tempMode, false));
    }

    /**
     * For example tempMode 2 with hardLoadMode true gives 0x10 + 1 = 0x11.
     */
    private static byte encodeFlagByte(byte tempMode, boolean hardLoadMode) {
        byte flags = (byte) (tempMode << 3);
        flags += hardLoadMode ? (byte) 0x01 : (byte) 0x00;
        return flags;
    }

    /**
     * For example 3 and 5 give 0x35. A second value above 15, or a negative one, spills into the
     * high nibble because it is ORed in unmasked.
     */
    private static byte packNibbles(byte m, byte mpr) {
        byte s = (byte) ((m << 4) | mpr);
        return s;
    }

    /**
     * For example 1 and 6 give (1<<3)|6 = 0x0E. The second value should fit in three bits, or it
     * overlaps the shifted one.
     */
    private static byte packBitFields(byte paef, byte dip) {
        byte ldPageParams = (byte) (paef << 3);
        ldPageParams |= dip;
        return ldPageParams;
    }

    public static byte[] buildPingFrame(long plId, byte address) {
        // Ping carries no payload: the parameter byte and bytes 7 and 8 are all zero, giving an
        // 11-byte frame.
        return buildFrameWithPayload(IRCommand.PING.getCode(), FLAG_SET, address, Utils.longToBytes(plId),
                Utils.shortToBytes((short) 0, false), null, (byte) 0x00);
    }

    public static byte[] buildLdAccFrame(long plId, byte address, int switches, int shocks) {

        // Switches and shocks each take two bytes in the 13-byte frame built by
        // buildTwoValueFrame.
        return buildTwoValueFrame(IRCommand.LDACC.getCode(), PLFrameSpecification.FLAG_SET, address, Utils.longToBytes(plId), switches, shocks);
    }

    public static byte[] buildDisplayCtrlFrame(long plId, byte address, short beaconInterval, boolean enable, boolean mirror, boolean beaconing) {
        // The beaconing flag picks bit 7 of the command byte, the beacon interval fills bytes 7
        // and 8, and enable and mirror are packed into the parameter byte.
        return buildFrameWithPayload(IRCommand.DISPLAY_CTRL.getCode(), beaconing ? FLAG_SET : FLAG_CLEAR, address, Utils.longToBytes(plId),
                Utils.shortToBytes(beaconInterval, false), null, encodeDisplayFlags(enable, mirror));
    }

    /**
     * Examples: mirror and enable both true give (6<<3)|7 = 0x37, and both false give (4<<3)|4 =
     * 0x24.
     */
    public static byte encodeDisplayFlags(boolean enable, boolean mirror) {
        // Mirror setting in the upper bits, enable setting in the lowest three bits.
        byte flags = (byte) ((byte) (mirror ? 6 : 4) << 3);
        flags |= (byte) (enable ? 7 : 4);

        return flags;
    }

    private static int encodeShiftedByte(int offset, byte checksum) {
        // Offset is cast to byte before the shift and the result is cast again, so only its low
        // five bits survive; offset 5 and checksum 2 give (5<<3)|2 = 0x2A. The int return always
        // holds a byte-range value.
        return (byte) (((byte) offset << 3) | checksum);
    }

    public static byte[] buildCommandFrame(byte cmd, byte extraFlags, byte address, byte[] barcodeAddress, byte[] data, byte checksum) {
        // Fixed-size frame: only the first two bytes of data are sent.
        final byte[] dataFrame = new byte[11];

        // Bit 7 of the address byte is always set, so the address itself should fit in seven bits.
        byte bAddress = (byte) ((1 << 7) | address);
        byte flags = (byte) (extraFlags | cmd);

        dataFrame[0] = bAddress;
        dataFrame[1] = barcodeAddress[0];
        dataFrame[2] = barcodeAddress[1];
        dataFrame[3] = barcodeAddress[2];
        dataFrame[4] = barcodeAddress[3];
        dataFrame[5] = flags;
        dataFrame[6] = checksum;

        if (data != null) {
            dataFrame[7] = data[1];
            dataFrame[8] = data[0];
        }

        // The CRC covers the first nine bytes and fills the last two.
        final byte[] crc = CRCCalculator.computeCrcBytes(dataFrame, dataFrame.length - 2);
        dataFrame[dataFrame.length - 2] = crc[0];
        dataFrame[dataFrame.length - 1] = crc[1];

        return dataFrame;
    }

    public static byte[] buildButtonFrame(byte address) {
        // The button frame has zero label-id bytes and zero bytes 7 and 8; its parameter byte is
        // the LED command register shifted left by three, and the CRC covers the first nine bytes.
        final byte[] dataFrame = new byte[11];

        byte bAddress = (byte) ((1 << 7) | address);
        byte flags = (byte) ((1 << 7) | IRCommand.BUTTONn.getCode());

        dataFrame[0] = bAddress;
        dataFrame[1] = 0x00;
        dataFrame[2] = 0x00;
        dataFrame[3] = 0x00;
        dataFrame[4] = 0x00;
        dataFrame[5] = flags;
        dataFrame[6] = (byte) (ESLType.LED_CMD_REGISTER << 3);

        final byte[] crc = CRCCalculator.computeCrcBytes(dataFrame, 9L);
        dataFrame[9] = crc[0];
        dataFrame[10] = crc[1];

        return dataFrame;
    }

    public static byte[] buildFrameWithPayload(byte cmd, byte extraFlags, byte address, byte[] barcodeAddress, byte[] data, byte[] data2,
            byte checksum) {

        int variableLength = 0;

        if (data2 != null) {
            variableLength = data2.length;
        }

        // The frame length is 11 plus the length of data2. For example a 3-byte data2 gives 14
        // bytes, with the payload at indexes 9 to 11 and the CRC at 12 and 13.
        final byte[] dataFrame = new byte[11 + variableLength];

        byte bAddress = (byte) ((1 << 7) | address);
        byte flags = (byte) (extraFlags | cmd);

        dataFrame[0] = bAddress;
        // barcodeAddress must have at least four elements; only the first four are copied.
        dataFrame[1] = barcodeAddress[0];
        dataFrame[2] = barcodeAddress[1];
        dataFrame[3] = barcodeAddress[2];
        dataFrame[4] = barcodeAddress[3];
        dataFrame[5] = flags;
        dataFrame[6] = checksum;

        // Only the first two elements of data are used, written in swapped order; null leaves
        // bytes 7 and 8 at zero.
        if (data != null) {
            dataFrame[7] = data[1];
            dataFrame[8] = data[0];
        }

        if (data2 != null) {
            for (int i = 0; i < data2.length; i++) {
                dataFrame[9 + i] = data2[i];
            }
        }

        // The CRC is computed last because it covers every byte before it, so any byte written
        // after this point would not be covered.
        final byte[] crc = CRCCalculator.computeCrcBytes(dataFrame, dataFrame.length - 2);
        dataFrame[dataFrame.length - 2] = crc[0];
        dataFrame[dataFrame.length - 1] = crc[1];

        return dataFrame;
    }

    /**
     * Builds an IR-key frame: the frame of buildFrameWithPayload for the label, whose variable part
     * holds the button code, the sequence number, the six parameters, the repeat setting, the
     * store key code (two bytes, high first) and then the button's payload.
     */
    public static byte[] buildFrame(long plId, byte command, byte buttonCode, byte sequenceNumber, byte[] payload, byte param1,
            byte param2, byte param3, byte param4, byte param5, byte param6, byte repeat, int storeKeyCode, byte checksum) {
        // The variable part is an 11-byte key header followed by the payload. For example a 5-byte
        // payload makes the full frame 11 + 11 + 5 = 27 bytes.
        byte[] keyData = new byte[11 + payload.length];
        keyData[0] = buttonCode;
        keyData[1] = sequenceNumber;
        keyData[2] = param1;
        keyData[3] = param2;
        keyData[4] = param3;
        keyData[5] = param4;
        keyData[6] = param5;
        keyData[7] = param6;
        keyData[8] = repeat;
        // Only the low 16 bits of storeKeyCode are sent, so 0x12345 yields the bytes 0x23 and
        // 0x45.
        keyData[9] = (byte) (storeKeyCode >> 8);
        keyData[10] = (byte) storeKeyCode;
        System.arraycopy(payload, 0, keyData, 11, payload.length);
        // The address is 0, so byte 0 is 0x80. With FLAG_CLEAR the command byte is the command as
        // given, and null data leaves bytes 7 and 8 zero.
        return buildFrameWithPayload(command, FLAG_CLEAR, (byte) 0, Utils.longToBytes(plId), null, keyData, checksum);
    }

    /**
     * Builds a frame for multi payload.
     */
    public static byte[] buildTwoValueFrame(byte command, byte setting, byte address, byte[] plId, int switches, int shocks) {

        // Layout: address, four id bytes, command byte, a zero parameter byte, two switch bytes,
        // two shock bytes, then a CRC over the first 11 bytes.
        final byte[] dataFrame = new byte[13];

        byte bAddress = (byte) ((1 << 7) | address);
        byte flags = (byte) (setting | command);

        dataFrame[0] = bAddress;
        dataFrame[1] = plId[0];
        dataFrame[2] = plId[1];
        dataFrame[3] = plId[2];
        dataFrame[4] = plId[3];
        dataFrame[5] = flags;
        dataFrame[6] = 0;

        byte[] switchBytes = Utils.intToBytes(switches, false);

        dataFrame[7] = switchBytes[1];
        dataFrame[8] = switchBytes[0];

        byte[] shockBytes = Utils.intToBytes(shocks, false);

        dataFrame[9] = shockBytes[1];
        dataFrame[10] = shockBytes[0];

        byte[] crcBytes = CRCCalculator.computeCrcBytes(dataFrame, 11L);

        dataFrame[11] = crcBytes[0];
        dataFrame[12] = crcBytes[1];

        return dataFrame;
    }

    public static byte[] buildBarcodeLedFrame(ValidESLBarcode barcode, byte address, short eslTimeout, boolean flash, boolean msbFirst) {
        // The 32-byte page carries a whole 11-byte beep frame at its start when flash is set;
        // otherwise it is zero except for the last byte, which is 66 with flash and 96 without.
        byte pageData[] = new byte[32];
        if (flash) {
            // eslTimeout doubles as the beep duration. The level returned by ledLevelFor is capped
            // at 7 inside buildBeepFrame.
            byte[] beepFrame = buildBeepFrame(barcode, address, eslTimeout, (short) PLRequestTypeDataLED.ledLevelFor((short) 1800), msbFirst);
            System.arraycopy(beepFrame, 0, pageData, 0, beepFrame.length);
            pageData[31] = 66;
        } else {
            pageData[31] = 96;
        }
        // eslTimeout also fills bytes 7 and 8 of the outer LDPAGEn frame, and the parameter byte
        // is the LED command register shifted left by three.
        return PLFrameSpecification.buildFrameWithPayload(IRCommand.LDPAGEn.getCode(), FLAG_SET, address, Utils.longToBytes(barcode.getPLId()),
                Utils.shortToBytes(eslTimeout, false), pageData, encodeFlagByte(ESLType.LED_CMD_REGISTER, false));
    }

    public static byte[] buildBeepFrame(ValidESLBarcode barcode, byte espAddress, int beepDuration, short led_n_volume, boolean flashMSB) {
        byte[] barcodeBytes = Utils.longToBytes(barcode.getPLId());
        byte[] plRequestFrame = new byte[11];

        byte bAddress = (byte) ((1 << 7) | espAddress);
        byte flags = (byte) ((1 << 7) | IRCommand.BEEP.getCode());

        plRequestFrame[0] = bAddress;
        plRequestFrame[1] = barcodeBytes[0];
        plRequestFrame[2] = barcodeBytes[1];
        plRequestFrame[3] = barcodeBytes[2];
        plRequestFrame[4] = barcodeBytes[3];
        plRequestFrame[5] = flags;

        // Status levels go all the way from 0 to 7 so a too high level is OK, as it will be interpreted as
        // just using the maximum available level.
        if (led_n_volume > 7) {
            led_n_volume = 7;
        }
        // The level sits above the low three bits. For example a level of 9 is capped to 7, giving
        // 0x38, and flashMSB false then sets the low two bits, giving 0x3B. A negative level is
        // not capped.
        plRequestFrame[6] = (byte) ((led_n_volume) << 3);

        if (!flashMSB) {
            plRequestFrame[6] |= 1 | 1 << 1;
        }

        byte[] beepDurationBytes = Utils.intToBytes(beepDuration, false);
        // Only elements 1 and 0 of the duration bytes are sent, in that order.
        plRequestFrame[7] = beepDurationBytes[1];
        plRequestFrame[8] = beepDurationBytes[0];

        byte[] crc16 = CRCCalculator.computeCrcBytes(plRequestFrame, 9L);
        plRequestFrame[9] = crc16[0];
        plRequestFrame[10] = crc16[1];

        return plRequestFrame;
    }

    public static byte[] buildRawFrame(byte cmd, byte address, byte[] barcodeAddress, byte[] data, byte[] crc, byte checksum) {
        // Same layout as buildFrame with a flags byte: cmd is used unchanged as the command byte,
        // and the crc array becomes the variable part.
        return buildFrameWithPayload(cmd, (byte) 0, address, barcodeAddress, data, crc, checksum);

    }

    /**
     * IR-key DM button payload: command id, protocol id, then the three byte arrays and the
     * control byte, in that order.
     */
    public static byte[] buildDmPayload(byte commandId, byte protocolId, byte[] reserved, byte[] pageId, byte[] mask, byte control) {
        // For example 2 reserved bytes, a 4-byte pageId and a 1-byte mask give 3 + 7 = 10 bytes,
        // with control at index 9. None of the arrays may be null.
        final byte[] payload = new byte[3 + reserved.length + pageId.length + mask.length];
        int index = 0;
        payload[index++] = commandId;
        payload[index++] = protocolId;
        System.arraycopy(reserved, 0, payload, index, reserved.length);
        index += reserved.length;
        System.arraycopy(pageId, 0, payload, index, pageId.length);
        index += pageId.length;
        System.arraycopy(mask, 0, payload, index, mask.length);
        index += mask.length;
        payload[index] = control;
        return payload;
    }

    /**
     * IR-key segment button payload: protocol id, the system id cut to its low 16 bits (little
     * endian, as in the DM payload), the register and the duration.
     */
    public static byte[] buildSegmentPayload(byte protocolId, int systemId, int register, int duration) {
        final byte[] systemIdBytes = Utils.shortToBytes((short) systemId, false);
        // Register and duration are each cut to their low eight bits, so a duration of 300 is sent
        // as 44 (0x2C).
        return new byte[] { protocolId, systemIdBytes[0], systemIdBytes[1], (byte) register, (byte) duration };
    }

}
