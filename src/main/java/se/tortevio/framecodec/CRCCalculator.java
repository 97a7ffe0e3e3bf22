package se.tortevio.framecodec;

import se.tortevio.commons.util.ByteCharConvUtil;

/**
 * Computes the 16 bit CRC  of a byte array. Generator polynomial is 0x8408.
 */
public final class CRCCalculator {

    private CRCCalculator() {
        // Not instantiable.
    }

    /**
     * Computes  the 16 bit CRC  of a byte array. Generator polynomial is 0x8408.
     *
     * @param bytes  data to compute the CRC over
     * @param length number of bytes to include
     * @return int with 2 byte CRC
     */
    public static int computeCrc16(byte[] bytes, long length) {

        // Starts from this seed, so an empty input (length 0) returns 0x8408.
        int crc = 0x8408;
        int b, t;
        // Length must not exceed bytes.length or the array index throws; it is cast to int for
        // indexing.
        for (long i = 0; i < length; i++) {

            b = (crc ^ bytes[(int) i]) & 0x00FF;
            t = (b ^ (b << 4)) & 0x00FF;
            // Shifts of a non-negative crc never drag in sign bits; the final mask keeps 16 bits.
            crc = (crc >> 8) ^ (t << 8) ^ (t << 3) ^ (t >> 4);
        }

        return (crc & 0xFFFF);
    }

    /**
     * Computes crc and returns result as an array of 2 bytes, low byte first.
     *
     * @param bytes  data to compute the CRC over
     * @param length number of bytes to include
     * @return the CRC as 2 bytes
     */
    public static byte[] computeCrcBytes(byte[] bytes, long length) {
        byte[] result = new byte[2];
        int crc = computeCrc16(bytes, length);
        // Low byte first, matching how the frame builders append the CRC.
        result[0] = (byte) crc;
        result[1] = (byte) (crc >> 8);

        return result;
    }

    /**
     * Computes crc over the whole array and returns result as an int.
     *
     * @param bytes data to compute the CRC over
     * @return the CRC
     */
    public static int computeCrc(byte[] bytes) {
        // Covers the whole array, unlike the length-limited variants.
        return ByteCharConvUtil.convertTwoByteArrayToInt(computeCrcBytes(bytes, bytes.length));
    }

}
