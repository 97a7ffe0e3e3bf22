package se.tortevio.infrastructure.basestation.ir;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.commons.util.ByteCharConvUtil;
import se.tortevio.framecodec.IRCommand;

/**
 * Class that holds frame specification information for standard basestation frames It is intended to be used directly
 * from other classes if not using any of the classes in this directory. Note that this is responsible for forming the
 * frame but NOT checking the length or introducing other safety nets to make sure the frame is in fact built with a
 * valid length etc. This SHALL, by design, be done in other classes.
 *
 */
public final class BasestationFrameSpecification {

    private static final Logger LOGGER = LogManager.getLogger(BasestationFrameSpecification.class);
    /**
     * Pad bytes written at indexes 5 and 6 of a TD_SETTRXPAR frame.
     */
    private static final byte FILL_ZERO_1 = (byte) 0;
    private static final byte FILL_ZERO_2 = (byte) 0;
    /**
     * These values must stay equal to the codes in BasestationCommand. describeFrame compares the
     * command byte against them.
     */
    public static final byte CMD_TRIRPL = (byte) 1;
    public static final byte CMD_IRTXMASK = (byte) 2;
    public static final byte CMD_SETPAR = (byte) 3;
    public static final byte CMD_GETPAR = (byte) 4;
    public static final byte CMD_SETTRXPAR = (byte) 5;
    public static final byte CMD_GETTRXPAR = (byte) 6;
    public static final byte CMD_WRMEM = (byte) 7;
    public static final byte CMD_RDMEM = (byte) 8;
    public static final byte CMD_FILLMEM = (byte) 9;
    public static final byte CMD_CALCCHK = (byte) 10;
    public static final byte CMD_DLPLD = (byte) 11;
    public static final byte CMD_GO = (byte) 12;
    public static final byte CMD_RAMTST = (byte) 13;
    public static final byte CMD_TRXLOCCMD = (byte) 14;
    public static final byte CMD_TRXLOCCMD2 = (byte) 15;
    public static final byte CMD_IRRXMASK = (byte) 16;
    public static final byte CMD_CABLE_CMD = (byte) 17;
    public static final byte CMD_GETPAR_STATUS = (byte) 18;
    public static final byte CMD_PACKET = (byte) 33;
    public static final byte CMD_IMAGE = (byte) 32;
    public static final byte CMD_SWITCHENV = (byte) 34;
    /**
     * Same value as CMD_SWITCHENV, so either one matches the same command byte.
     */
    public static final byte CMD_SWITCHENV_ALT = (byte) 34;
    public static final byte SUB_4 = (byte) 4;
    public static final byte SUB_9 = (byte) 9;
    public static final byte SUB_8 = (byte) 8;
    public static final byte SUB_0 = (byte) 0;
    public static final byte SUB_11 = (byte) 11;
    public static final byte SUB_14 = (byte) 14;
    public static final byte SUB_20 = (byte) 20;
    public static final byte SUB_18 = (byte) 18;
    public static final byte SUB_5 = (byte) 5;
    public static final byte SUB_3 = (byte) 3;
    public static final byte SUB_2 = (byte) 2;
    public static final byte SUB_15 = (byte) 15;
    public static final byte SUB_17 = (byte) 17;
    public static final byte SUB_34 = (byte) 34;
    public static final byte SUB_36 = (byte) 36;
    public static final byte SUB_37 = (byte) 37;
    public static final byte SUB_12 = (byte) 12;
    /**
     * SUB_9_ALT and SUB_0_ALT repeat the values of SUB_9 and SUB_0.
     */
    public static final byte SUB_9_ALT = (byte) 9;
    public static final byte SUB_7 = (byte) 7;
    public static final byte SUB_19 = (byte) 19;
    public static final byte SUB_0_ALT = (byte) 0;
    public static final byte SUB_1 = (byte) 1;

    private BasestationFrameSpecification() {
        // Utility class
    }

    /**
     * This method takes the payload, which is the parameter ID, and build a full frame with the special "2B size"
     * command.
     *
     * @param command command Code
     * @param commandCode commandCode
     * @return <code>byte[]</code>
     */
    public static byte[] buildTrxLocFrame(byte[] command, byte commandCode) {
        // Type-1 layout used by the one-byte-length builders is: 2, type 1, length, STX, command,
        // 0, 0, data length, data, EXT 3, 0. The length byte counts from STX through EXT, so it is
        // always frame length minus 4. Example: a 3-byte command gives a 14-byte frame, length 10,
        // data length 4.
        int commandLength = command.length;
        byte[] frameToSend = new byte[commandLength + 11];

        frameToSend[0] = (byte) 2;
        // As the length of command data increases we need to add
        // those also to the consider since data also includes
        // command2, command3 and command 4.

        frameToSend[1] = (byte) 1;

        // Single-byte length fields wrap through the byte cast once the count exceeds 255. No
        // builder here checks for that.
        frameToSend[2] = (byte) (7 + commandLength);
        frameToSend[3] = (byte) 2;
        // Command byte 14 is TD_TRXLOCCMD. commandCode comes first in the data, and the command
        // bytes follow it.
        frameToSend[4] = CMD_TRXLOCCMD;
        frameToSend[5] = (byte) 0;
        frameToSend[6] = (byte) 0;
        frameToSend[7] = (byte) (1 + commandLength);

        // Commands are stored one after another
        frameToSend[8] = commandCode;

        System.arraycopy(command, 0, frameToSend, 9, commandLength);

        frameToSend[9 + commandLength] = (byte) 3;
        frameToSend[10 + commandLength] = (byte) 0;

        return frameToSend;
    }

    /**
     * This method takes two bytes which represents the parameter value, and a byte which represents subcommand ID, and
     * by this building a full frame with the two-byte argument.
     *
     * @param parameters command: part of the frame, contains subcommand ID and parameters
     * @param parametersCode data: part of the frame, contains subcommand ID and parameters
     * @param commandCode command : part of the frame, contains command
     * @return <code>byte[]</code>
     */
    public static byte[] buildTwoByteParamFrame(byte[] parametersCode, byte[] parameters, byte commandCode) {
        // parameters must hold at least two bytes, and only the first two are used. They are
        // placed before parametersCode in the data, even though parametersCode is the first
        // argument. Example: a 4-byte parametersCode gives a 17-byte frame, length 13, data length
        // 7.
        int parametersCodeLength = parametersCode.length;

        byte[] frameToSend = new byte[parametersCodeLength + 2 + 11];

        frameToSend[0] = (byte) 2;
        /*
         * As the length of command data increases we need to add those also to the consider since data also includes
         * command2, command3 and command 4.
         */
        frameToSend[1] = (byte) 1;
        frameToSend[2] = (byte) (parametersCodeLength + 7 + 2);
        frameToSend[3] = (byte) 2;
        // Command byte 7 is TD_WRMEM.
        frameToSend[4] = CMD_WRMEM;
        frameToSend[5] = (byte) 0;
        frameToSend[6] = (byte) 0;
        frameToSend[7] = (byte) (1 + parametersCodeLength + 2);

        // command and parameter code and then the parameters are stored one
        // after another
        frameToSend[8] = commandCode;
        frameToSend[9] = parameters[0];
        frameToSend[10] = parameters[1];

        System.arraycopy(parametersCode, 0, frameToSend, 11, parametersCodeLength);

        frameToSend[11 + parametersCodeLength] = (byte) 3;
        frameToSend[12 + parametersCodeLength] = (byte) 0;

        return frameToSend;
    }

    /**
     * This method takes the payload, which is the parameter ID, and build a full frame with the special "1B size"
     * command.
     *
     * @param cmdData
     * @return <code>byte[]</code>
     */
    public static byte[] buildDefaultFrame(byte[] cmdData) {
        // A null cmdData is replaced by two zero bytes. A non-null array must hold at least two
        // bytes, and bytes past the second are ignored.
        if (cmdData == null) {
            cmdData = new byte[2];
            cmdData[0] = (byte) 0;
            cmdData[0] = (byte) 0;
        }

        byte[] frameToSend = new byte[12];
        frameToSend[0] = (byte) 2;
        frameToSend[1] = (byte) 1;
        frameToSend[2] = 8; // 8 datalegth
        frameToSend[3] = (byte) 2;
        // Command byte 12 is TD_GO, so this frame always carries exactly two data bytes.
        frameToSend[4] = CMD_GO;
        frameToSend[5] = (byte) 0;
        frameToSend[6] = (byte) 0;
        frameToSend[7] = (byte) 2; // 2 Datalength
        frameToSend[8] = cmdData[0];
        frameToSend[9] = cmdData[1];
        frameToSend[10] = (byte) 3; // EXT
        frameToSend[11] = (byte) 0;
        return frameToSend;
    }

    /**
     * This method takes the payload, which is the parameter ID, and build a full frame with the Get Parameter command.
     *
     * @param paramid byte with the param id wanted
     * @return <code>byte[]</code>
     */
    public static byte[] buildGetParFrame(byte paramid) {
        byte[] frameToSend = new byte[11];
        frameToSend[0] = (byte) 2;
        frameToSend[1] = (byte) 1;
        frameToSend[2] = 7; // 7 datalength
        frameToSend[3] = (byte) 2;
        // getCode returns 4, the same byte as CMD_GETPAR.
        frameToSend[4] = BasestationCommand.TD_GETPAR.getCode();
        frameToSend[5] = (byte) 0;
        frameToSend[6] = (byte) 0;
        frameToSend[7] = (byte) 1; // 1 Datalength
        frameToSend[8] = paramid;
        frameToSend[9] = (byte) 3; // EXT
        frameToSend[10] = (byte) 0;
        return frameToSend;
    }

    public static byte[] buildSetTrxParFrame(byte setTrxParAdr, byte[] cmdData, byte paramID) {
        int dataLength = cmdData.length;
        // The data length counts the address and param ID plus cmdData, and the frame length is
        // always that plus 10. Example: 2 data bytes give a 14-byte frame, length 10, data length
        // 4, EXT at index 12.
        int cmdDataPayLoadLength = dataLength + 2;
        int framePayLoadLength = dataLength + 8;
        int frameLength = dataLength + 12;
        int payloadPos = 10;

        byte[] frameToSend = new byte[frameLength];
        frameToSend[0] = (byte) 2; // DLE
        frameToSend[1] = (byte) 1;
        frameToSend[2] = (byte) framePayLoadLength;
        frameToSend[3] = (byte) 2; // STX
        frameToSend[4] = CMD_SETTRXPAR;
        frameToSend[5] = FILL_ZERO_1;
        frameToSend[6] = FILL_ZERO_2;
        frameToSend[7] = (byte) (cmdDataPayLoadLength);
        frameToSend[8] = setTrxParAdr;
        frameToSend[9] = paramID;
        System.arraycopy(cmdData, 0, frameToSend, payloadPos, dataLength);
        frameToSend[framePayLoadLength + 2] = (byte) 3; // EXT
        frameToSend[framePayLoadLength + 3] = (byte) 0;

        return frameToSend;
    }

    public static byte[] buildGetTrxParFrame(byte getTrxParAdr, byte paramId) {
        byte[] frameToSend = new byte[12];
        frameToSend[0] = (byte) 2;
        frameToSend[1] = (byte) 1;
        frameToSend[2] = 8; // 8 datalength
        frameToSend[3] = (byte) 2;
        frameToSend[4] = CMD_GETTRXPAR;
        frameToSend[5] = (byte) 0;
        frameToSend[6] = (byte) 0;
        frameToSend[7] = (byte) 2; // 2 Datalength
        // The param ID comes before the address here, the reverse of the order in
        // buildSetTrxParFrame.
        frameToSend[8] = paramId;
        frameToSend[9] = getTrxParAdr;
        frameToSend[10] = (byte) 3; // EXT
        frameToSend[11] = (byte) 0;
        return frameToSend;
    }

    /**
     * Build tag frame with network ID 0
     *
     * @param cmdData
     * @param tagID
     * @return
     */
    public static byte[] buildTagFrame(byte[] cmdData, TagId tagID) {
        return buildTagFrame(cmdData, tagID, (byte) 0);
    }

    /**
     * Build tag frame for the given network ID
     *
     * @param cmdData
     * @param tagID
     * @param networkID
     * @return
     */
    public static byte[] buildTagFrame(byte[] cmdData, TagId tagID, byte networkID) {
        // START_MULTI_CONTINUOUS_FRAME gets one extra data byte (6) at index 9. This shifts the
        // bit length and the data one position right, and every length below includes it.
        byte two_byte_field = 0;
        if (tagID == TagId.START_MULTI_CONTINUOUS_FRAME) {
            two_byte_field = 1;
        }

        // Example without the extra byte: 4 data bytes give a 17-byte frame, length 13, data
        // length 7. The bit length 32 (0x00 0x20) sits at indexes 9 and 10, the data at 11..14,
        // and EXT at 15.
        int dataLength = cmdData.length;
        byte[] scaledConvertedCommand = scaleLength(dataLength);
        int cmdDataPayLoadLength = dataLength + 3 + two_byte_field;
        int payloadPos = 9 + two_byte_field;
        int framePayLoadLength = dataLength + 9 + two_byte_field;
        int frameLength = dataLength + 13 + two_byte_field;
        byte[] frameToSend = new byte[frameLength];

        frameToSend[0] = (byte) 2; // DLE
        frameToSend[1] = (byte) 1;
        frameToSend[2] = (byte) framePayLoadLength;
        frameToSend[3] = (byte) 2; // STX

        frameToSend[4] = CMD_TRIRPL;
        frameToSend[5] = (byte) 0;
        frameToSend[6] = (byte) 0;
        frameToSend[7] = (byte) (cmdDataPayLoadLength);
        // The network ID and the tag code share this byte through OR, so a bit set in either one
        // is set in the result.
        byte commandStored = (byte) (networkID | tagID.getCode());

        frameToSend[8] = commandStored;
        if (tagID == TagId.START_MULTI_CONTINUOUS_FRAME) {
            frameToSend[9] = 6; // continuous multi package trigger / multi package send bits set
        }
        frameToSend[payloadPos] = scaledConvertedCommand[0];
        frameToSend[payloadPos + 1] = scaledConvertedCommand[1];

        // Command
        System.arraycopy(cmdData, 0, frameToSend, payloadPos + 2, dataLength);

        frameToSend[framePayLoadLength + 2] = (byte) 3; // EXT
        frameToSend[framePayLoadLength + 3] = (byte) 0;

        return frameToSend;
    }

    /**
     * Build Data Block Frame for ONE 16 byte block.
     *
     * @param dataBlock 16 bytes
     * @return byte[]
     */
    public static byte[] buildDataBlockFrame(byte[] dataBlock) {

        // dataBlock needs at least 16 bytes. Only the first 16 are sent, and a shorter array makes
        // arraycopy throw. Length 22 counts index 3 through EXT at index 24.
        byte[] frameToSend = new byte[26];
        frameToSend[0] = (byte) 2; // DLE
        frameToSend[1] = (byte) 1;
        frameToSend[2] = (byte) 22;
        frameToSend[3] = (byte) 2; // STX

        frameToSend[4] = CMD_IRTXMASK;
        frameToSend[5] = (byte) 0;
        frameToSend[6] = (byte) 0;
        frameToSend[7] = (byte) 16;

        System.arraycopy(dataBlock, 0, frameToSend, 8, 16);

        frameToSend[24] = (byte) 3; // EXT
        frameToSend[25] = (byte) 0;
        return frameToSend;
    }

    /**
     * Build Data Block Frame for ONE 16 byte block.
     *
     * @param dataBlock 16 bytes
     * @return byte[]
     */
    public static byte[] buildDataBlockFrameAlt(byte[] dataBlock) {

        // Same layout as buildDataBlockFrame. Only the command byte differs: 16 (TD_IRRXMASK)
        // instead of 2.
        byte[] frameToSend = new byte[26];
        frameToSend[0] = (byte) 2; // DLE
        frameToSend[1] = (byte) 1;
        frameToSend[2] = (byte) 22;
        frameToSend[3] = (byte) 2; // STX

        frameToSend[4] = CMD_IRRXMASK;
        frameToSend[5] = (byte) 0;
        frameToSend[6] = (byte) 0;
        frameToSend[7] = (byte) 16;

        System.arraycopy(dataBlock, 0, frameToSend, 8, 16);

        frameToSend[24] = (byte) 3; // EXT
        frameToSend[25] = (byte) 0;
        return frameToSend;
    }

    public static byte[] buildTypeThreeFrame(byte typeThreeSubCommand, byte[] tagid) {
        /*
         * Sub comannd + number of bytes
         */
        int payLoadLength = (1 + tagid.length);

        // payLoadLength counts the sub-command plus tagid. Example: a 4-byte tagid gives a 15-byte
        // frame, length 11, data length 5, EXT at index 13.
        byte[] frameToSend = new byte[10 + payLoadLength];
        frameToSend[0] = (byte) 2;
        frameToSend[1] = (byte) 1;
        frameToSend[2] = (byte) (6 + payLoadLength);
        frameToSend[3] = (byte) 2;
        frameToSend[4] = CMD_SETPAR;
        frameToSend[5] = (byte) 0;
        frameToSend[6] = (byte) 0;
        frameToSend[7] = (byte) (payLoadLength);

        frameToSend[8] = typeThreeSubCommand;

        System.arraycopy(tagid, 0, frameToSend, 9, tagid.length);
        frameToSend[8 + payLoadLength] = (byte) 3;
        frameToSend[8 + payLoadLength + 1] = (byte) 0;
        return frameToSend;
    }

    /**
     * Scales the length by 8 into a two byte value
     *
     * @param tagidLength
     * @return
     */
    private static byte[] scaleLength(int tagidLength) {
        // Converts a byte count into a bit count, written as a big-endian 16-bit value. Example:
        // 10 bytes give 80, written 0x00 0x50. Counts of 8192 bytes or more exceed 16 bits, and
        // only the low 16 bits are kept.
        byte[] scaledLength = new byte[2];
        final int scaleValue = 8;
        int length = scaleValue * tagidLength;
        scaledLength[0] = (byte) (length >> 8); // High Byte
        scaledLength[1] = (byte) length; // Low Byte
        return scaledLength;
    }

    /**
     * Method to find out which flags is used in the frame
     *
     * @param flag
     * @return String showing which flag is set
     */
    public static String describeFlags(byte flag) {
        // Only bits 7-6 and 1-0 are decoded, so bits 5-2 never affect the text. Each part starts
        // with a space, so the result always has a leading space.
        String result = "";

        // The top-bit values 0x80 and 0xC0 both fall through to "Not defined".
        switch (flag & 0xC0) {
        case 0x00:
            result = result + " PP4";
            break;
        case 0x40:
            result = result + " PP16";
            break;
        default:
            result = result + " Not defined";
            break;
        }

        switch (flag & 0x03) {
        case 0x00:
            result = result + " Single";
            break;
        case 0x01:
            result = result + " Start";
            break;
        case 0x02:
            result = result + " Stop";
            break;
        default:
            result = result + " Unknown";
            break;
        }

        return result;
    }

    public static String describeCommand(byte command1, byte command2) {
        String result = "";
        // Only a command1 of 0x84 or 0x80 is described; anything else returns an empty string. The
        // low six bits of command2 select the IRCommand.
        if (command1 == (byte) 0x84 || command1 == (byte) 0x80) {
            byte temp = (byte) (command2 & 0x3F);
            result = IRCommand.fromCode(temp).name();
        }

        return result;
    }

    /**
     * Method to find out which subcommand(s) is used in the frame
     *
     * @param subcommand
     * @return String showing which subcommand is set
     */
    public static String describeSubCommand(byte subcommand) {
        String result = "";
        // These cases match SUB_0, SUB_1, SUB_14 and SUB_17. Every other value gives " Unknown".
        switch (subcommand) {
        case 0x00:
            result += " FLASHING_LED";
            break;
        case 0x01:
            result += " PPMPORT";
            break;
        case 0x0E:
            result += " SCTMOUT";
            break;
        case 0x11:
            result += " TRXDRESET";
            break;
        default:
            result += " Unknown";
        }
        return result;
    }

    /**
     * Type-2 frames carry a two-byte length, which moves every later field one byte to the right;
     * the returned offset is that shift. Any other type gives -1.
     */
    private static byte toIndex(byte messageType) {
        byte offset = -1;
        if (messageType == (byte) 0x01) {
            offset = (byte) 0x00;
        } else if (messageType == (byte) 0x02) {
            offset = (byte) 0x01;
        }
        return offset;
    }

    /**
     * Gives only the command name. Sub-command and flag details are never added through this entry
     * point.
     */
    public static String describeFrame(byte[] frame) {
        return describeFrame(frame, false);
    }

    private static String describeFrame(byte[] frame, boolean describeSubCommand) {
        String result = "Unknown Command";
        byte command = 0x00;
        // frame[1] is read outside the try, so a null frame or one shorter than two bytes throws
        // to the caller instead of being logged. With offset -1 the command stays 0, which matches
        // none of the offset-based checks.
        byte offset = toIndex(frame[1]);
        try {
            // Type-1 frames keep the command at index 4. The type-2 frames from
            // buildLongValueFrame, buildPayloadFrame and buildEmptyFrame have it at index 5.
            if (offset != -1) {
                command = frame[4 + offset];
            }
            if (command == CMD_GETPAR) {
                result = "--TD_GetPar--";
            }
            if (command == CMD_SETPAR) {
                result = "--TD_SetPar--";
                if (describeSubCommand)
                    result = result + describeSubCommand(frame[8 + offset]);
            }
            if (command == CMD_WRMEM) {
                result = "--TD_WRMEM--";
            }
            if (command == CMD_FILLMEM) {
                result = "--TD_FILLMEM--";
            }
            if (command == CMD_GO) {
                result = "--TD_GO--";
            }
            if (command == CMD_TRIRPL) {
                result = "--TD_TRIRPL--";
                if (describeSubCommand) {
                    result = result + describeFlags(frame[8 + offset]);
                    if (frame.length > 16)
                        result = result + describeCommand(frame[11 + offset], frame[16 + offset]);
                }
            }
            if (command == CMD_IRTXMASK) {
                result = "--TD_IRTXMASK--";
            }
            if (command == CMD_IRRXMASK) {
                result = "--TD_IRRXMASK--";
            }
            if (command == CMD_PACKET) {
                result = "--TD_PACKET--";
            }
            if (command == CMD_IMAGE) {
                result = "--TD_IMAGE--";
            }
            if (command == CMD_SWITCHENV)
                result = "--TD_SWITCHENV--";
            // These checks read frame[4] and frame[9] without the offset. They run after the
            // command checks, so a match here replaces any earlier result.
            if (frame[4] == CMD_TRXLOCCMD || frame[4] == CMD_TRXLOCCMD2) {
                result = "--TD_TRXLOCCMD : ";
                if (frame[4] == CMD_TRXLOCCMD2)
                    result = "--TD_TRXLOCCMD2 : ";
                // In frames from buildTrxLocFrame, index 9 holds the first command byte, not
                // commandCode. An unlisted value leaves the text ending in " : ".
                if (frame[9] == (byte) 0x0F)
                    result = result + "TRX_ACTIVATE_COMMANDID--";
                if (frame[9] == (byte) 0x0E)
                    result = result + "TRX_ASSIGN_COMMANDID--";
                if (frame[9] == (byte) 0x08)
                    result = result + "TRX_CALCSUM_COMMANDID--";
                if (frame[9] == (byte) 0x12)
                    result = result + "TRX_DEBUG_COMMANDID--";
                if (frame[9] == (byte) 0x07)
                    result = result + "TRX_FILLMEM_COMMANDID--";
                if (frame[9] == (byte) 0x0B)
                    result = result + "TRX_FILTFRAME_COMMANDID--";
                if (frame[9] == (byte) 0x02)
                    result = result + "TRX_FRAME_COMMANDID--";
                if (frame[9] == (byte) 0x01)
                    result = result + "TRX_GETPARAM_COMMANDID--";
                if (frame[9] == (byte) 0x09)
                    result = result + "TRX_GO_COMMANDID--";
                if (frame[9] == (byte) 0x11)
                    result = result + "TRX_HWID2_COMMANDID--";
                if (frame[9] == (byte) 0x0C)
                    result = result + "TRX_LOOPBACK_COMMANDID--";
                if (frame[9] == (byte) 0x13)
                    result = result + "TRX_NRFRAME_COMMANDID--";
                if (frame[9] == (byte) 0x10)
                    result = result + "TRX_PING_COMMANDID--";
                if (frame[9] == (byte) 0x0A)
                    result = result + "TRX_RAMTEST_COMMANDID--";
                if (frame[9] == (byte) 0x06)
                    result = result + "TRX_READMEM_COMMANDID--";
                if (frame[9] == (byte) 0x0D)
                    result = result + "TRX_RXMASK_COMMANDID--";
                if (frame[9] == (byte) 0x00)
                    result = result + "TRX_SETPARAM_COMMANDID--";
                if (frame[9] == (byte) 0x04)
                    result = result + "TRX_TXMASK_COMMANDID--";
                if (frame[9] == (byte) 0x05)
                    result = result + "TRX_WRITEMEM_COMMANDID--";
            }
            if (frame[4] == CMD_GETTRXPAR || frame[4] == CMD_SETTRXPAR) {
                result = "--TD_GETTRXPAR : ";
                if (frame[4] == CMD_SETTRXPAR)
                    result = "--TD_SETTRXPAR : ";
                if (PARAM_NAMES.get(frame[9]) != null)
                    result = result + PARAM_NAMES.get(frame[9]);
                else
                    result = result + "Unknown ParamId";
            }
        }
        // Poorly formatted frames are only logged; the description so far is returned.
        catch (ArrayIndexOutOfBoundsException e) {
            LOGGER.debug("D14253 : frame buffer is not legal ", e);
        }
        return result;
    }

    /**
     * Filled once in the static block and only read afterwards. Keys are boxed Byte, so a byte
     * read from a frame finds its entry by value.
     */
    private static final HashMap<Byte, String> PARAM_NAMES = new HashMap<>();

    static {
        PARAM_NAMES.put((byte) 0x02, "TRXPAR_LEDS");
        PARAM_NAMES.put((byte) 0x03, "TRXPAR_SWID");
        PARAM_NAMES.put((byte) 0x05, "TRXPAR_HWID");
        PARAM_NAMES.put((byte) 0x07, "TRXPAR_TYPE");
        PARAM_NAMES.put((byte) 0x09, "TRXPAR_RXTXCTL");
        PARAM_NAMES.put((byte) 0x0B, "TRXPAR_TESTMODE");
        PARAM_NAMES.put((byte) 0x0C, "TRXPAR_PROT");
        PARAM_NAMES.put((byte) 0x0D, "TRXPAR_CMD");
        PARAM_NAMES.put((byte) 0x0F, "TRXPAR_THRESH");
        PARAM_NAMES.put((byte) 0x11, "TRXPAR_IQOFFSET");
        PARAM_NAMES.put((byte) 0x12, "TRXPAR_STATUS");
        PARAM_NAMES.put((byte) 0x13, "TRXPAR_TRSHMULT");
        PARAM_NAMES.put((byte) 0x14, "TRXPAR_STAT1");
        PARAM_NAMES.put((byte) 0x15, "TRXPAR_STAT2");
        PARAM_NAMES.put((byte) 0x16, "TRXPAR_STAT3");
        PARAM_NAMES.put((byte) 0x17, "TRXPAR_STAT4");
        PARAM_NAMES.put((byte) 0x18, "TRXPAR_STAT5");
        PARAM_NAMES.put((byte) 0x19, "TRXPAR_STAT6");
        PARAM_NAMES.put((byte) 0x1A, "TRXPAR_STAT7A");
        PARAM_NAMES.put((byte) 0x1B, "TRXPAR_STAT7B");
        PARAM_NAMES.put((byte) 0x1C, "TRXPAR_STAT8");
        PARAM_NAMES.put((byte) 0x1D, "TRXPAR_STAT9");
        PARAM_NAMES.put((byte) 0x1E, "TRXPAR_STAT10");
        PARAM_NAMES.put((byte) 0x1F, "TRXPAR_STAT11");
        PARAM_NAMES.put((byte) 0x20, "TRXPAR_STAT12A");
        PARAM_NAMES.put((byte) 0x21, "TRXPAR_STAT12B");
        PARAM_NAMES.put((byte) 0x22, "TRXPAR_DELAY");
        PARAM_NAMES.put((byte) 0x23, "TRXPAR_DEBUG");
        PARAM_NAMES.put((byte) 0x24, "TRXPAR_LEDCHAIN");
        PARAM_NAMES.put((byte) 0x25, "TRXPAR_HWSTATUS");
        PARAM_NAMES.put((byte) 0x26, "TRXPAR_PWRMIN");
        PARAM_NAMES.put((byte) 0x41, "TRXPAR_RXDATA");
        PARAM_NAMES.put((byte) 0x43, "TRXPAR_NDLEV");
        PARAM_NAMES.put((byte) 0x27, "TRXPAR_DDSVAL");
        PARAM_NAMES.put((byte) 0x28, "TRXPAR_PWMVAL");
        PARAM_NAMES.put((byte) 0x29, "TRXPAR_IRDUTYVAL");
        PARAM_NAMES.put((byte) 0x2A, "TRXPAR_DCOFFSET");
        PARAM_NAMES.put((byte) 0x2B, "TRXPAR_DISPLAY");
        PARAM_NAMES.put((byte) 0x31, "TRXPAR_CORRECTIONTABLEON");
        PARAM_NAMES.put((byte) 0x2C, "TRXPAR_PLDVERSION");
    }

    /**
     * This method builds a frame holding the supplied integers as a four byte and a two byte value.
     *
     * @param op
     * @param caltype
     * @param currentVl
     * @param previousVl
     * @return <code>byte[]</code>
     */
    public static byte[] buildLongValueFrame(byte op, byte caltype, int currentVl, int previousVl) {
        // Type-2 layout is: 2, type 2, two-byte length, STX, command, then the rest. The length
        // counts STX through EXT, here indexes 4 to 17, which is 14 bytes. The data is op,
        // caltype, four bytes of currentVl and two of previousVl, six in all, matching the byte at
        // index 8.
        byte[] frameToSend = new byte[19];
        int framePos = 0;

        frameToSend[framePos++] = (byte) 0x02;
        frameToSend[framePos++] = (byte) 0x02;
        System.arraycopy(ByteCharConvUtil.getTwoBytesLength(14), 0, frameToSend, framePos, 2);
        framePos += 2;
        frameToSend[framePos++] = (byte) 0x02;
        frameToSend[framePos++] = CMD_IMAGE;
        frameToSend[framePos++] = (byte) 0x00;
        frameToSend[framePos++] = (byte) 0x00;
        frameToSend[framePos++] = (byte) 6;
        frameToSend[framePos++] = op;
        frameToSend[framePos++] = caltype;
        System.arraycopy(ByteCharConvUtil.convertToByteArray(currentVl, 4), 0, frameToSend, framePos, 4);
        framePos += 4;

        System.arraycopy(ByteCharConvUtil.convertToByteArray(previousVl, 2), 0, frameToSend, framePos, 2);
        framePos += 2;

        frameToSend[framePos++] = (byte) 0x03;
        frameToSend[framePos++] = (byte) 0x00;
        return frameToSend;
    }

    /**
     * Method to build base station command frame
     *
     * @param describeAddress1
     * @param describeAddress2
     * @param payload
     */
    public static byte[] buildPayloadFrame(byte describeAddress1, byte describeAddress2, byte[] payload) {
        // The frame is the payload length plus 15 bytes. The outer length, 10 plus the payload
        // length, counts STX through EXT. The inner count, 4 plus the payload length, covers both
        // address bytes, the payload's own two-byte length and the payload. Example: 5 payload
        // bytes give a 20-byte frame, outer length 15, inner 9, EXT at index 18.
        byte[] frameToSend = new byte[13 + payload.length + 2];
        int framePosition = 0;

        frameToSend[framePosition++] = (byte) 0x02;
        frameToSend[framePosition++] = (byte) 0x02;

        System.arraycopy(ByteCharConvUtil.getTwoBytesLength(10 + payload.length), 0, frameToSend, framePosition, 2);
        framePosition += 2;
        frameToSend[framePosition++] = (byte) 0x02;
        frameToSend[framePosition++] = CMD_PACKET;
        frameToSend[framePosition++] = (byte) 0x00;

        System.arraycopy(ByteCharConvUtil.convertToByteArray(2 + 2 + payload.length, 2), 0, frameToSend, framePosition,
                2);
        framePosition += 2;
        frameToSend[framePosition++] = describeAddress1;
        frameToSend[framePosition++] = describeAddress2;

        System.arraycopy(ByteCharConvUtil.convertToByteArray(payload.length, 2), 0, frameToSend, framePosition, 2);
        framePosition += 2;
        System.arraycopy(payload, 0, frameToSend, framePosition, payload.length);
        framePosition += payload.length;

        frameToSend[framePosition++] = (byte) 0x03;
        frameToSend[framePosition++] = (byte) 0x00;

        return frameToSend;
    }

    /**
     * Method to build base station command frame
     *
     * @return <code>byte[]</code>
     */
    public static byte[] buildEmptyFrame() {
        // Carries no data. The outer length 6 covers STX, command 0x22 (CMD_SWITCHENV), three zero
        // bytes and EXT.
        byte[] frameToSend = new byte[11];
        int framePosition = 0;

        frameToSend[framePosition++] = (byte) 0x02;
        frameToSend[framePosition++] = (byte) 0x02;
        System.arraycopy(ByteCharConvUtil.getTwoBytesLength(6), 0, frameToSend, framePosition, 2);
        framePosition += 2;
        frameToSend[framePosition++] = (byte) 0x02;
        frameToSend[framePosition++] = CMD_SWITCHENV;
        frameToSend[framePosition++] = (byte) 0x00;
        frameToSend[framePosition++] = (byte) 0x00;
        frameToSend[framePosition++] = (byte) 0x00;
        frameToSend[framePosition++] = (byte) 0x03;
        frameToSend[framePosition++] = (byte) 0x00;

        return frameToSend;
    }
}
