/*
 * Converts between numbers and byte arrays, high byte first or low byte first, for frames. Each
 * method reads fixed positions and throws when the array is too short.
 */
package se.tortevio.commons.util;

/**
 * Conversions between numbers and the bytes of frames.
 */
public final class ByteCharConvUtil {

    private ByteCharConvUtil() {
    }

    /**
     * The low numberOfBytes bytes of value, high byte first. For example, 0x1234 in 2 bytes gives
     * {0x12, 0x34}.
     */
    public static byte[] convertToByteArray(long value, int numberOfBytes) {
        byte[] result = new byte[numberOfBytes];
        // The array is filled from the last byte backwards, so bits beyond numberOfBytes are
        // dropped: 0x12345 in 2 bytes gives {0x23, 0x45}, and -1 gives {0xFF, 0xFF}.
        for (int i = numberOfBytes - 1; i >= 0; i--) {
            result[i] = (byte) (value & 0xFF);
            value >>= 8;
        }
        return result;
    }

    /**
     * A frame length as two bytes, high byte first.
     */
    public static byte[] getTwoBytesLength(int length) {
        return convertToByteArray(length, 2);
    }

    /**
     * Two bytes, high byte first, as an unsigned number: {0x12, 0x34} gives 0x1234, {0xFF, 0xFF}
     * gives 65535.
     */
    public static int unsignedShortToInt(byte[] bytes) {
        // Masking with 0xFF stops sign extension, so the byte 0xFF counts as 255, not -1.
        return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    }

    /**
     * Two bytes, low byte first, as an unsigned number, the order in which CRCs are written:
     * {0x34, 0x12} gives 0x1234.
     */
    public static int convertTwoByteArrayToInt(byte[] bytes) {
        return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8);
    }

    /**
     * length bytes of source from offset.
     */
    public static byte[] copyOf(byte[] source, int offset, int length) {
        byte[] result = new byte[length];
        // Throws IndexOutOfBoundsException when offset plus length passes the end of source.
        System.arraycopy(source, offset, result, 0, length);
        return result;
    }
}
