/*
 * Checks byte-array conversions: big-endian number encoding into a fixed width, reading two bytes
 * as an unsigned value, copying a slice, and that two CRC calls agree over the same data.
 */
package se.tortevio.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import se.tortevio.framecodec.CRCCalculator;

public class ByteCharConvUtilTest {

    @Test
    public void framesCarryNumbersHighByteFirst() {
        assertArrayEquals(new byte[] { 0x12, 0x34 }, ByteCharConvUtil.convertToByteArray(0x1234, 2));
        // The three-byte value gets a leading zero byte to fill the four-byte width.
        assertArrayEquals(new byte[] { 0x00, 0x01, 0x02, 0x03 }, ByteCharConvUtil.convertToByteArray(0x010203, 4));
        // Two 0xFF bytes read as 65535, not as -1.
        assertEquals(65535, ByteCharConvUtil.unsignedShortToInt(new byte[] { (byte) 0xFF, (byte) 0xFF }));
        // One byte from index 1 is copied, giving 0x34.
        assertArrayEquals(new byte[] { 0x34 }, ByteCharConvUtil.copyOf(new byte[] { 0x12, 0x34, 0x56 }, 1, 1));
    }

    @Test
    public void crcBytesReadBackAsTheCrc() {
        byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
        // computeCrc16 over the whole length must equal computeCrc over the array.
        assertEquals(CRCCalculator.computeCrc16(data, data.length), CRCCalculator.computeCrc(data));
    }
}
