package se.tortevio.framecodec;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.framecodec.dmdata.DMIRSourceLDDataDM;
import se.tortevio.framecodec.dmdata.DMIRSourceLDDataPI;
import se.tortevio.framecodec.dmdata.lddatapi.PIDataImage;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;

/**
 * Helper methods for encoding and decoding frames.
 *
 */
public final class Utils {

    private static final Logger LOGGER = LogManager.getLogger(Utils.class);

    private Utils() {
    }


    /**
     * Converts a PL Id to a 4 byte array in little endian order.
     *
     * @param id PL Id
     * @return PL Id in a 4 byte array
     */
    public static byte[] longToBytes(long id) {
        byte[] conversion = new byte[4];
        int index = 0;

        // Convert id to little endian
        while (id >= 256) {
            conversion[index] = (byte) (id % 256);
            id = id / 256;
            index++;
        }
        conversion[index] = (byte) id;

        return conversion;
    }


    /**
     * The frame layout is: byte 0 is the mode with the high bit set; bytes 1-4 are the PL id,
     * little endian; byte 5 is 0x34; byte 6 is the command; bytes 7-8 are the index, big endian;
     * the payload starts at byte 9; the CRC takes the last two bytes. The total is 11 + payload
     * length, in line with IRCommand's HEADER_SIZE.
     */
    private static byte[] buildFrame(ValidESLBarcode barcode, byte mode, short nextFuckingIndex, byte irCommand, byte[] payload) {
        byte[] plIdBytes = longToBytes(barcode.getPLId());
        byte[] indexBytes = shortToBytes(nextFuckingIndex, false);
        byte[] frame = new byte[11 + payload.length];

        // Header
        frame[0] = (byte) (0x80 | mode);
        frame[1] = plIdBytes[0];
        frame[2] = plIdBytes[1];
        frame[3] = plIdBytes[2];
        frame[4] = plIdBytes[3];
        frame[5] = 0x34;
        frame[6] = irCommand;

        // Index number byte array and append to frame, reverse order since array comes from short conversion
        frame[7] = indexBytes[1];
        frame[8] = indexBytes[0];

        // Copy payload onto frame
        System.arraycopy(payload, 0, frame, 9, payload.length);

        // Add CRC 16 and append to frame
        byte[] crc16 = CRCCalculator.computeCrcBytes(frame, 11 + payload.length - 2);
        frame[11 - 2 + payload.length] = crc16[0];
        frame[11 - 2 + payload.length + 1] = crc16[1];
        return frame;
    }


    public static Frame buildRequestFrame(PLFTRequest request, int nextFuckingIndex, byte irCommand, byte[] payload) {
        // The index is narrowed to a short, so only its low 16 bits reach the frame.
        return new Frame(buildFrame(request.getBarcode(), request.getProtocol().getProtocolCode(), (short) nextFuckingIndex, irCommand, payload));
    }

    public static Frame buildBarcodeFrame(ValidESLBarcode barcode, byte mode, int nextFuckingIndex, byte irCommand, byte[] payload) {
        return new Frame(buildFrame(barcode, mode, (short) nextFuckingIndex, irCommand, payload));
    }

    /**
     * Constructs a new frame where the payload is first built
     * after which it is wrapped and delivered.
     *
     * @param request The request to create frame from
     * @param nextFuckingIndex The next payload index
     * @param irCommand Which ir command the frame represents
     * @param framePayload The payload
     * @return A new frame which is ready for delivery
     */
    public static Frame buildProviderFrame(PLFTRequest request, int nextFuckingIndex, byte irCommand, IRBytesProvider framePayload) {
        // The payload length is whatever encode returns. Nothing here checks it against the
        // command's fixed payload length.
        return new Frame(buildFrame(request.getBarcode(), request.getProtocol().getProtocolCode(), (short) nextFuckingIndex, irCommand, framePayload.encode()));
    }


    /**
     * Converts a short to a byte array, NOTE! If you need a 4 byte array use the int
     * counterpart. No support for that here!
     *
     * @param input Short to split into bytes
     * @param bigEndian If true, most significant byte will be stored in out[0].
     * @return Byte array containing exactly short, in the form specified by Endianess
     */
    public static byte[] shortToBytes(short input, boolean bigEndian) {
        // For example, 0x1234 gives [0x12, 0x34] in big endian and [0x34, 0x12] in little endian.
        byte[] conversion = new byte[2];
        if (bigEndian) {
            conversion[1] = (byte) (input & 0xFF); // Mask out the lowest - simply store in lsb
            conversion[0] = (byte) ((input >> 8) & 0xFF); // Store in msb
        } else {
            conversion[0] = (byte) (input & 0xFF);
            conversion[1] = (byte) ((input >> 8) & 0xFF);
        }
        return conversion;
    }

    /**
     * Takes a byte array and returns an short value consisting of the first two
     * bytes of the array.
     *
     * @param input     Only the first 2 bytes are used, specified in endianess
     * @param bigEndian True if msb is input[0], input[1] otherwise
     * @return Value of the first two bytes. All additional bytes, more than
     * the first two, will be ignored.
     * @throws IllegalArgumentException If the array length is less than 2.
     */
    public static short bytesToShort(byte[] input, boolean bigEndian) {

        if (input.length < 2) {
            throw new IllegalArgumentException("Array length to short, expected >= 2, actual: " + input.length);
        }

        if (bigEndian) {
            // Masking with 0xFF stops sign extension of each byte. For example, big-endian [0xFF,
            // 0x01] gives 0xFF01, which is -255 as a short.
            return (short) (((input[0] & 0xFF) << 8) + (input[1] & 0xFF));
        } else {
            return (short) (((input[1] & 0xFF) << 8) + (input[0] & 0xFF));
        }
    }

    /**
     * Takes a byte array and returns an integer value consisting of the first four bytes of the
     * specified byte array.
     *
     * @param input     Only the first 4 bytes are used, specified in endianess
     * @param bigEndian True if msb is input[0], input[3] otherwise
     * @return Value of the first four bytes. All additional bytes, more than
     * the first four, will be ignored.
     * @throws IllegalArgumentException If the array length is less than 4.
     */
    public static int bytesToInt(byte[] input, boolean bigEndian) {

        if (input.length < 4) {
            throw new IllegalArgumentException("Array length to short, expected >= 4, actual: " + input.length);
        }

        if (bigEndian) {
            // The result is negative whenever the most significant byte is 0x80 or above.
            return ((input[0] & 0xFF) << 24) + ((input[1] & 0xFF) << 16) + ((input[2] & 0xFF) << 8)
                    + (input[3] & 0xFF);
        } else {
            return ((input[3] & 0xFF) << 24) + ((input[2] & 0xFF) << 16) + ((input[1] & 0xFF) << 8)
                    + (input[0] & 0xFF);
        }
    }





    /**
     * Converts an int value to a four byte array.
     *
     * @param value     Value to split and return as array
     * @param bigEndian If true, most significant byte will be stored in out[0] otherwise
     *                  in out[3]
     * @return Int as bytes
     */
    public static byte[] intToBytes(int value, boolean bigEndian) {
        byte[] output = new byte[4];
        if (bigEndian) {
            output[3] = (byte) (value & 0xFF);
            output[2] = (byte) ((value >> 8) & 0xFF);
            output[1] = (byte) ((value >> 16) & 0xFF);
            output[0] = (byte) ((value >> 24) & 0xFF);
        } else {
            output[0] = (byte) (value & 0xFF);
            output[1] = (byte) ((value >> 8) & 0xFF);
            output[2] = (byte) ((value >> 16) & 0xFF);
            output[3] = (byte) ((value >> 24) & 0xFF);
        }
        return output;
    }

    /**
     * Takes the given byte and returns it in hex-string form.
     *
     * @param b Which byte to get the hex-string representation of
     * @return Hex-string form [0x%02X]
     */
    public static String toHexString(byte b) {
        return String.format("0x%02X", b);
    }



    /**
     * Converts a bit-string to bytes, left-padding it with zeroes to
     * a multiple of eight bits.
     *
     * @param register Register to read
     * @return Bytes holding the bit-string, most significant bits first.
     */
    protected static byte[] binaryToBytes(String register) {
        // A length that is already a multiple of eight gives 8 here, and the check below skips it,
        // so no extra zero byte is added. For example, "101" is padded to "00000101", which gives
        // [0x05]. An empty string gives an empty array.
        int addMissingZeroes = 8 - (register.length() % 8);

        StringBuilder formatter = new StringBuilder("%0");
        formatter.append(addMissingZeroes);
        formatter.append("d");

        if (addMissingZeroes > 0 && addMissingZeroes != 8) {
            register = String.format(formatter.toString(), 0) + register;
        }

        // Now store the bit-string as bytes
        byte[] output = new byte[register.length() / 8];
        for (int index = 0, i = 0; index < register.length(); index += 8, i++) {
            String segment = register.substring(index, index + 8);
            // Segments above 127 wrap to negative byte values, keeping the same bit pattern.
            output[i] = (byte) Integer.parseInt(segment, 2);
        }

        return output;
    }

    /**
     * Takes the given register, where each value in the register set represents at bit not to set,
     * and converts it into bytes. Valid registers are [0-8]
     *
     * @param enabledRegisters Collection of the enabled registers
     * @return two bytes containing a 9 bit bit-string, where all non-registers are set and the
     * given registers are cleared. Example register set: [0,2,8] will return the bytes 00000000 11111010.
     */
    public static byte[] registersToBytes(Collection<Byte> enabledRegisters) {
        // There are nine bits, and register n maps to char 8 - n, so register 0 is the last, least
        // significant char.
        char[] register = new char[] {'1', '1', '1', '1', '1', '1', '1', '1', '1'};

        // null check
        if (enabledRegisters != null) {

            // Place bits in the register corresponding with the explicitly given values
            for (Byte bit : enabledRegisters) {
                // A null element throws NullPointerException when it is unboxed. Duplicate
                // registers just clear the same bit again.
                if (bit >= 0 && bit <= 8) {
                    register[8 - bit] = '0'; // Set zero for every "on" value :-)
                } else {
                    LOGGER.error("E37006 : Illegal register requested for enabling: " + bit);
                    throw new IllegalArgumentException("E37006 : Illegal register requested for enabling: " + bit);
                }
            }
        }

        String input = new String(register); // Put the register combination in a usable string :)
        // The nine bits are left-padded to sixteen. For example, [0, 2, 8] gives "011111010",
        // which becomes 0x00 0xFA. A null or empty collection gives 0x01 0xFF.
        return binaryToBytes(input);
    }

    /**
     * Returns the set of all the bits that contain a zero value given a short, reading
     * from the least significant bit. NOTE, this should only be used (of course) when
     * reading data from the ESL.
     *
     * @param value Short to read
     * @return A set containing all the registers that are set to zero value, enabled,
     * if it is a known register. [0-8]. Example input: 0b0011 0111 0011 0000
     * will return: {0,1,2,3,6,7}
     */
    public static Set<Byte> zeroBitRegisters(short value) {
        Set<Byte> bits = new HashSet<>(16);

        short cpy = value;
        // Only the lowest nine bits are read. For example, 0x3730 has zeros at bits 0-3, 6 and 7,
        // while bits 4, 5 and 8 are set.
        for (byte index = 0; index < 9; index++) {
            if ((cpy & 0x01) == 0) {
                bits.add(index);
            }
            cpy >>= 1;
        }

        return bits;
    }


    /**
     * Decodes an image received on the supplied frame order. The frame order should
     * contain a first frame with the image information, then the data following the (hopefully)
     * correct order. Continued by the verification frame.
     *
     * @param frameOrder List of all frames taking part in the image decoding, ordered correctly
     *                   including info frame and verification frame
     * @return Java BufferedImage of specified size and content in the packet configuration file.
     * @throws IllegalArgumentException Each DM session consists of (minimum 3 frames):
     *                                  - The first packet info LDDATA_PI,
     *                                  - one or more frames of LDDATA_DM number of frames,
     *                                  - verification frame VERIFY_DM.
     */
    public static BufferedImage decodeImage(final List<IRSource<DMIRCommand>> frameOrder) {

        // The minimum is one packet info frame, at least one data frame, and one verify frame.
        if (frameOrder.size() < 3) {
            throw new IllegalArgumentException("Not enough frames, at least three are required.");
        }

        // Verify that first frame is LDDATA_PI
        IRSource<DMIRCommand> tmp = frameOrder.get(0);
        if (tmp.getCommand() != DMIRCommand.LDDATA_PI) {
            throw new IllegalArgumentException("First frame is not packet info (LDDATA_PI).");
        }

        // Get the command and make sure it is of type image
        DMIRSourceLDDataPI source = (DMIRSourceLDDataPI) tmp;
        if (source.getPiData().getType() != DMIRSourceLDDataPI.PIType.IMAGE) {
            throw new IllegalArgumentException("The packet info is not of image type.");
        }

        PIDataImage packetInfo = (PIDataImage) source.getPiData();


        // Get the last frame, and if it's not a VERIFY_DM, throw exception.
        tmp = frameOrder.get(frameOrder.size()-1);
        if (tmp.getCommand() != DMIRCommand.VERIFY_DM) {
            throw new IllegalArgumentException("The last frame is not a verify frame, VERIFY_DM.");
        }

        // Extract the data itself
        List<Byte> imageData = new ArrayList<>();
        // Data frames are joined in list order, so the list must follow transmission order.
        for (int index = 1; index < frameOrder.size()-1; index++) {
            IRSource<DMIRCommand> frame = frameOrder.get(index);
            if (frame.getCommand() != DMIRCommand.LDDATA_DM && frame.getCommand() != DMIRCommand.LDDATA_DM_NOACK) {
                throw new IllegalArgumentException("One middle frame is not of type load data, either LDDATA_DM or LDDATA_DM_NOACK.");
            }

            DMIRSourceLDDataDM data = (DMIRSourceLDDataDM) frame;
            for (byte byteValue : data.getData() ) {
                imageData.add(byteValue);
            }
        }

        // Start transforming everything to binary String
        String binaryTransformed = bytesToBitString(imageData);

        // Beginning by first checking of the length
        if (binaryTransformed.length() < packetInfo.getDataSize()*8) {
            throw new IllegalArgumentException("Data length is less then specified in Packet info. Unable to parse.");
        }

        // Cut the data down to the length specified in the packet info
        String dataRequired = binaryTransformed.substring(0, packetInfo.getDataSize()*8);
        String imageBinary;
        switch (packetInfo.getCompressionType()) {
            case NONE:
                imageBinary = dataRequired;
                break;
            case RUNNING_LENGTH:
                imageBinary = runLengthDecode(binaryTransformed);
                break;
            default:
                throw new IllegalArgumentException("Unknown compression, only None and Running length is supported, not "
                        + packetInfo.getCompressionType() + ".");
        }

        // Now each image binary has a "bright" side and a "dark" side. A 1 indicates the bright "side", a 0 indicates
        // that the pixel should be dark
        return renderImage(imageBinary, packetInfo);
    }

    /**
     * Takes a binary string and draws each pixel black if the char is represented by a 0, white if it is 1
     * on a image of the size specified in the packet info.
     */
    private static BufferedImage renderImage(String binaryImage, PIDataImage packetInfo) {
        // Set up image
        BufferedImage image = new BufferedImage(packetInfo.getWidth(), packetInfo.getHeight(), BufferedImage.TYPE_INT_ARGB);

        // Pixels are read row by row, with bit index x + y * width. A bit string shorter than
        // width * height makes substring throw StringIndexOutOfBoundsException.
        for (int y = 0; y < packetInfo.getHeight(); y++) {
            for (int x = 0; x < packetInfo.getWidth(); x++) {
                int current = x + (y * packetInfo.getWidth());
                if (binaryImage.substring(current, current+1).equals("0")) {
                    image.setRGB(x, y, Color.BLACK.getRGB());
                } else {
                    image.setRGB(x, y, Color.WHITE.getRGB());
                }
            }
        }

        return image;
    }

    /**
     * Takes a list of byte (as a list of a byte wrapper haha) and returns a binary String
     * representation of all the bits, ie:
     *   Bytes: [0x55, 0xC8, ...]
     *   Returns: 0101 0101 1100 1000, the spaces represents the byte distribution.
     */
    private static String bytesToBitString(List<Byte> data) {
        // Each byte becomes eight chars, most significant bit first. For example, 0x55 gives
        // "01010101".
        String binaryTransformed = "";
        for (byte b : data) {
            binaryTransformed += ((b & 0x80) == 0x80) ? "1" : "0";
            binaryTransformed += ((b & 0x40) == 0x40) ? "1" : "0";
            binaryTransformed += ((b & 0x20) == 0x20) ? "1" : "0";
            binaryTransformed += ((b & 0x10) == 0x10) ? "1" : "0";
            binaryTransformed += ((b & 0x08) == 0x08) ? "1" : "0";
            binaryTransformed += ((b & 0x04) == 0x04) ? "1" : "0";
            binaryTransformed += ((b & 0x02) == 0x02) ? "1" : "0";
            binaryTransformed += ((b & 0x01) == 0x01) ? "1" : "0";
        }
        return binaryTransformed;
    }

    /**
     * Takes the binary representation of an image in the form of a String, and returns the
     * image data. The first bit is the starting symbol; each run length follows as a number
     * of leading zeroes and then that many plus one bits holding the length, after which the
     * symbol alternates.
     *
     * @param compressed Compressed data
     * @return Raw image
     */
    private static String runLengthDecode(final String compressed) {
        // Identify if the first symbol is zero or 1
        final String[] symbols = {"0", "1"}; // Index is represented by the symbol
        // Worked example: "10111" has start symbol 1. The rest, "0111", has one leading zero, so
        // two bits "11" give a run of 3, producing "111". Then "1" has no leading zero and gives a
        // run of 1 of symbol 0. The result is "1110".
        int symbol = Integer.parseInt(compressed.substring(0, 1), 2);
        StringBuilder binaryImage = new StringBuilder();
        StringBuilder scrapBook = new StringBuilder(compressed.substring(1)); // Wipe first value from consideration

        // Now find all the 1, need to waltz
        int lengthIndex = scrapBook.indexOf("1");
        while (lengthIndex != -1) {
            // Extract the length
            String runLength = scrapBook.substring(lengthIndex, lengthIndex + lengthIndex + 1);
            // Now write is symbol value times, need integer
            for (int index = 0; index < Integer.parseInt(runLength, 2); index++) {
                binaryImage.append(symbols[symbol]);
            }

            // Remove previous symbols, including length of run length
            if (symbol == 0) {symbol = 1;} else { symbol = 0;} // Symbol swapping fiesta
            // This removes the k zeros plus the k + 1 length bits. Decoding stops when no 1
            // remains, so trailing zeros are ignored.
            scrapBook.delete(0, lengthIndex + lengthIndex + 1);
            lengthIndex = scrapBook.indexOf("1");
        }

        return binaryImage.toString();
    }
}
