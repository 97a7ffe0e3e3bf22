/*
 * Builds the raw byte frames sent to labels. Some frames have a fixed layout (extended, long,
 * short, status, int), one wrapper adds a three-byte prefix, and addressed frames hold a control
 * byte, a four-byte label id, a command byte, a flag, a two-byte address, a payload and a trailing
 * two-byte CRC. One shared instance is reached through getInstance, and its only mutable state is
 * the sequence counter, advanced under the instance lock by nextSequence. buildBarcodeFrame and
 * buildDataFrame (through assembleFrame) use the same 11-plus-payload layout. Button and set
 * frames are handed to PLFrameSpecification.
 */
package se.tortevio.pricerlabel.dm;

import java.util.Arrays;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.commons.util.ByteCharConvUtil;
import se.tortevio.framecodec.CRCCalculator;
import se.tortevio.framecodec.IRCommand;
import se.tortevio.framecodec.Utils;
import se.tortevio.pricerlabel.PLFrameSpecification;

public final class DMPLFrameSpecification {

    private static final Logger LOG = LogManager.getLogger(DMPLFrameSpecification.class);

    public static final byte FLAG_ONE = 0x01;

    // commands and prefixes
    public static final byte CMD_5 = 0x05;
    public static final byte CMD_70 = 0x46;
    private static final byte CMD_16 = 0x10;
    public static final byte PREFIX_32 = 0x20;
    public static final byte FLAG_ZERO = 0x00;

    /**
     * Starts at -1 so that the first nextSequence call returns 0.
     */
    private byte sequence;
    /**
     * Volatile so that a thread reading a non-null reference outside the lock also sees the fully
     * constructed object.
     */
    private static volatile DMPLFrameSpecification instance;

    private DMPLFrameSpecification() {
        sequence = -1;
    }

    /**
     * Double-checked locking: the second null check inside the lock stops two threads that both
     * saw null from each creating an instance.
     */
    public static DMPLFrameSpecification getInstance() {
        if(instance == null) {
            synchronized(DMPLFrameSpecification.class) {
                if(instance == null) {
                    instance = new DMPLFrameSpecification();
                }
            }
        }
        return instance;
    }

    /**
     * Returns 9 bytes: CMD_5, two address bytes, a fixed 0xFF, two image source bytes, the low 8
     * bits of imgDestX and two imgDestY bytes, with each two-byte field in the order
     * convertToByteArray returns.
     */
    public byte[] buildExtendedFrame(long address, short imgSrc, int imgDestX, int imgDestY) {
        byte[] out = new byte[9];

        byte[] addressArr = ByteCharConvUtil.convertToByteArray(address, 2);
        byte[] imgSrcArr = ByteCharConvUtil.convertToByteArray(imgSrc, 2);
        byte[] imgDestY_Arr = ByteCharConvUtil.convertToByteArray(imgDestY, 2);

        out[0] = CMD_5;
        out[1] = addressArr[0];
        out[2] = addressArr[1];
        out[3] = (byte) 0xFF;
        out[4] = imgSrcArr[0];
        out[5] = imgSrcArr[1];
        out[6] = (byte) imgDestX;
        out[7] = imgDestY_Arr[0];
        out[8] = imgDestY_Arr[1];

        return out;
    }

    /**
     * Same first seven bytes as buildExtendedFrame, without the two Y bytes.
     */
    public byte[] buildLongFrame(long address, short imgSrc, int imgDestX) {
        byte[] out = new byte[7];

        byte[] addressArr = ByteCharConvUtil.convertToByteArray(address, 2);
        byte[] imgSrcArr = ByteCharConvUtil.convertToByteArray(imgSrc, 2);

        out[0] = CMD_5;
        out[1] = addressArr[0];
        out[2] = addressArr[1];
        out[3] = (byte) 0xFF;
        out[4] = imgSrcArr[0];
        out[5] = imgSrcArr[1];
        out[6] = (byte) imgDestX;

        return out;
    }

    /**
     * Returns 4 bytes; the cast keeps only the low 8 bits of imgSrcX, so 300 (0x12C) is sent as 44
     * (0x2C).
     */
    public byte[] buildShortFrame(short address, int imgSrcX) {
        byte[] out = new byte[4];

        byte[] addressArr = ByteCharConvUtil.convertToByteArray(address, 2);

        out[0] = CMD_70;
        out[1] = addressArr[0];
        out[2] = addressArr[1];
        out[3] = (byte) imgSrcX;

        return out;
    }

    /**
     * id must hold at least two bytes, or indexing throws ArrayIndexOutOfBoundsException; the
     * result is newFrame.length + 3 bytes long.
     */
    public byte[] buildPrefixedFrame(byte[] id, byte[] newFrame) {
        byte[] out = new byte[newFrame.length + 3];

        out[0] = PREFIX_32;
        out[1] = id[0];
        out[2] = id[1];

        System.arraycopy(newFrame, 0, out, 3, newFrame.length);

        return out;
    }

    /**
     * Synchronized so that concurrent callers get distinct values. After 127 the byte overflows to
     * -128, which the check resets to 0, so values cycle through 0..127 and never go negative.
     */
    public synchronized byte nextSequence() {
        sequence += 1;
        if(sequence <= -1){
            sequence = 0;
        }

        return sequence;
    }

    private byte[] toByteArr(long addr) {
        return longToBytes(addr);
    }

    private byte[] toByteArr(short addr) {
        return Utils.shortToBytes(addr, false);
    }

    /**
     * Writes x in base 256, least significant byte first, into 4 bytes: 0x1234 gives {0x34, 0x12,
     * 0, 0}. Values of 2^32 or more would need a fifth byte and throw
     * ArrayIndexOutOfBoundsException. A negative x skips the loop and only its low byte lands in
     * out[0].
     */
    public static byte[] longToBytes(long x) {
        byte[] out = new byte[4];
        long y = x;
        int i = 0;
        while(y >= 256) {
            out[i] = (byte) (y % 256);
            y /= 256;
            i++;
        }
        out[i] = (byte) y;
        return out;
    }

    /**
     * Byte 0 is 0x80 ORed with sequence, bytes 1-4 the label id least significant first, 5 the
     * LDDATA1 code, 6 zero, 7-8 imgSrcY, then the imgSrcX payload from index 9 and the CRC in the
     * last two bytes. buildIntFrame returns 23 bytes, so the frame is 34 bytes: payload at 9..31,
     * CRC at 32..33.
     */
    public byte[] buildBarcodeFrame(ValidESLBarcode barcode, byte sequence, int imgSrcX, short imgSrcY) {
        byte[] barcodeArr = toByteArr(barcode.getPLId());
        byte[] imgSrcYArr = toByteArr(imgSrcY);
        byte[] imgSrcX_Arr = buildIntFrame(imgSrcX);
        int imgSrcLen = imgSrcX_Arr != null ? imgSrcX_Arr.length : 0;
        byte[] out = new byte[11 + imgSrcLen];

        // Sequence values from nextSequence (0..127) fit the low seven bits, so sequence 5 gives
        // 0x85.
        byte barcodeLen = (byte) (0x80 | sequence);
        byte cmd = IRCommand.LDDATA1.getCode();

        out[0] = barcodeLen;
        out[1] = barcodeArr[0];
        out[2] = barcodeArr[1];
        out[3] = barcodeArr[2];
        out[4] = barcodeArr[3];
        out[5] = cmd;
        out[6] = 0;

        if(imgSrcYArr != null) {
            // Element 1 of the shortToBytes result goes first, then element 0.
            out[7] = imgSrcYArr[1];
            out[8] = imgSrcYArr[0];
        }
        if(imgSrcX_Arr != null) {
            for(int i = 0; i < imgSrcX_Arr.length; i++) {
                out[9 + i] = imgSrcX_Arr[i];
            }
        }

        // The CRC covers every byte except the last two, which then receive it, since 8 + len + 1
        // and 8 + len + 2 are the final two indexes.
        byte[] crc = CRCCalculator.computeCrcBytes(out, 11 + imgSrcLen - 2);

        out[8 + imgSrcLen + 1] = crc[0];
        out[8 + imgSrcLen + 2] = crc[1];

        return out;
    }

    /**
     * Returns 23 bytes: 0x03, then the low two bytes of imgSrcX with the higher one first (0x0102
     * gives 0x03, 0x01, 0x02), and zeros after that, because new arrays start zeroed.
     */
    public byte[] buildIntFrame(int imgSrcX) {
        byte [] out = new byte[23];
        out[0] = 0x03;
        byte[] imgSrcArr = longToBytes(imgSrcX);

        out[1] = imgSrcArr[1];
        out[2] = imgSrcArr[0];

        for(int i = out.length - 1; i < 2; i--) {
            out[i] = (byte) (0x00);
        }

        return out;
    }

    /**
     * Only the first 7 bytes are written; with enable false the frame is 23 bytes, and the extra
     * 16 stay zero.
     */
    public byte[] buildStatusFrame(int plId, int plType, boolean spContact, Set<Byte> registerSet, boolean enable) {

        byte totalLength = 23;

        if(enable) {
            totalLength = 7;
        }

        byte[] frame = new byte[totalLength];

        Arrays.fill(frame,(byte) 0x00);

        frame[0] = CMD_16;
        // Only the low 8 bits of plId are kept.
        frame[1] = (byte) (plId);
        byte[] bytes = Utils.registersToBytes(registerSet);
        frame[2] = bytes[0];
        frame[3] = bytes[1];

        // Byte 4 is 0 when spContact is true, otherwise 1.
        if(spContact) {
            frame[4] = 0;
        } else {
            frame[4] = 1;
        }

        byte[] plTypeArr = longToBytes(plType);
        // The low two bytes of plType are written higher byte first.
        frame[5] = plTypeArr[1];
        frame[6] = plTypeArr[0];
        return frame;
    }

    /**
     * Any exception while building, such as a barcode array shorter than four bytes, is logged and
     * null is returned, so callers must handle a null frame. Prefix 52 becomes byte 5 and sequence
     * the low bits of byte 0.
     */
    public synchronized byte[] buildDataFrame(long barcodeId, byte sequence, short eslAddr, byte[] commandArray) {

        byte[] dataFrames = null;

        try {
            byte prefix = 52;
            byte[] barcode = toByteArr(barcodeId);
            byte cmd = sequence;
            byte[] eslAddrArr = toByteArr(eslAddr);

            dataFrames = assembleFrame(prefix, cmd, barcode, eslAddrArr, commandArray);
        } catch (Exception e) {
            LOG.error("E36248 : Error in PLFrameSpecifications " + e.getMessage());
        }

        return dataFrames;
    }

    /**
     * The layout matches buildBarcodeFrame: byte 0 is 0x80|cmd, 1-4 the barcode, 5 the prefix, 6 a
     * flag, 7-8 the swapped address, the payload from 9, and the CRC last.
     */
    private static byte[] assembleFrame(byte prefix, byte cmd,
            byte[] barcode, byte[] eslAddr, byte[] nbrOfBytes) {

        int newFrameLen = 0;
        if(nbrOfBytes != null) {
            newFrameLen = nbrOfBytes.length;
        }

        byte[] out = new byte[11 + newFrameLen];

        byte prefixLen = (byte) (0x80 | cmd);

        byte barcodeLen = (byte) (0x00 | prefix);

        out[0] = prefixLen;
        out[1] = barcode[0];
        out[2] = barcode[1];
        out[3] = barcode[2];
        out[4] = barcode[3];
        out[5] = barcodeLen;

        byte flagByte = (byte) 0x00;

        // The flag is 0 only when the payload starts with 16 (the value of CMD_16, which
        // buildStatusFrame puts first); a null or empty payload gets 1.
        if(nbrOfBytes != null && nbrOfBytes.length > 0 && nbrOfBytes[0] == 16) {
            flagByte = (byte) 0x00;
        }

        else {
            flagByte = (byte) 0x01;
        }

        out[6] = flagByte;

        // With a null eslAddr, bytes 7-8 stay zero.
        if(eslAddr != null) {
            out[7] = eslAddr[1];
            out[8] = eslAddr[0];
        }

        if(nbrOfBytes != null) {
            for(int i = 0; i < nbrOfBytes.length; i++) {
                out[9 + i] = nbrOfBytes[i];
            }
        }

        // With an empty payload the frame is 11 bytes, and the CRC of bytes 0-8 goes into bytes 9
        // and 10.
        byte[] crc = CRCCalculator.computeCrcBytes(out, 11 + newFrameLen - 2);

        out[8 + newFrameLen + 1] = crc[0];
        out[8 + newFrameLen + 2] = crc[1];

        return out;
    }

    @SuppressWarnings("unused")
    private static void logFailBanner() {
        LOG.error("E44086 : Fail!");
        LOG.error("E44087 : F" + "      W" + "     W" + "      W");
        LOG.error("E44088 : F" + "      W" + "        W" + "  W" + "     W");
        LOG.error("E44089 : F" + "                    '" + ".  W");
        LOG.error("E44090 : F" + "        .-\"\"-._" + "     \\ \\" + ".--|");
        LOG.error("E44091 : F" + "       /       \"-..__)" + " .-'");
        LOG.error("E44092 : F" + "      |     _" + "         /");
        LOG.error("E44093 : F" + "      '-.__,   .__.,'");
        LOG.error("E44094 : F" + "       `'----'._\\--'");
        LOG.error("E44095 : F" + "      VVVVVVVVVVVVVVVVVVVVV");
    }

    /**
     * The flag bits are: bit 0 always set (enable is constant), bit 1 copyBG, bit 2 a non-zero
     * plId, bits 3-6 (canvasId + 1) & 0x0F, and bit 7 useDefaultCanvas. For example, canvasId 2
     * with copyBG and a non-zero plId gives 0x07 | 0x18 = 0x1F, while canvasId 15 wraps to 0 in
     * bits 3-6.
     */
    public byte[] buildButtonFrame(long plId, byte sequence, short imgSrcX, short imgSrcY, byte canvasId,
            boolean copyBG, boolean useDefaultCanvas) {
        byte buttonflags = 0;
        boolean enable = true;

        byte[] colorArr = new byte[2];

        byte b = (byte) (0x0F & (canvasId + 1));
        b = (byte) (b << 3);       // assemble canvas id with bitflags

        if (enable) {
            buttonflags |= (1 << 0);
        }
        if (copyBG) {
            buttonflags |= (1 << 1);
        }
        if (plId != 0) {
            buttonflags |= (1 << 2);
        }

        buttonflags = (byte) (buttonflags | b);

        if (useDefaultCanvas) {
            buttonflags |= (1 << 7);
        }

        // imgSrcY is split high byte first, so 0x1234 becomes {0x12, 0x34}.
        colorArr[1] = (byte) (imgSrcY & 0xFF);
        colorArr[0] = (byte) (imgSrcY >> 8 & 0xFF);

        //@formatter:off
        return PLFrameSpecification.buildFrameWithPayload(IRCommand.BUTTONn.getCode(),
                FLAG_ZERO,
                sequence,
                toByteArr(plId),
                toByteArr(imgSrcX),
                colorArr,
                buttonflags);
        //@formatter:on
    }

    /**
     * Static, so it does not touch the shared sequence counter; the caller supplies sequence, and
     * both data arrays are sent zero-filled.
     */
    public static byte[] buildSetFrame(byte sequence) {

        byte sethigh = (byte) 0x68;
        byte[] d1 = new byte[4];
        byte[] d2 = new byte[2];

        //@formatter:off
        return PLFrameSpecification.buildCommandFrame(
                IRCommand.SEt.getCode(),
                FLAG_ZERO,
                sequence,
                d1,
                d2,
                sethigh);
        //@formatter:on
    }

}
