/*
 * Checks CCITT16 against the check string 123456789, whose CRC-16/CCITT-FALSE value is 0x29B1. It
 * also checks that reset restores the initial 0xFFFF and that update honours offset and length.
 */
package se.tortevio.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CCITT16Test {

	@Test
	public void checksumOfCheckStringIsTheCcittFalseValue() {
		byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
		CCITT16 crc = new CCITT16();
		crc.update(data, 0, data.length);
		assertEquals(0x29B1, crc.getValue());
		crc.reset();
		assertEquals(0xFFFF, crc.getValue());
	}

	@Test
	public void checksumOfASliceTakesOffsetAndLength() {
		byte[] data = "ab123456789".getBytes(StandardCharsets.US_ASCII);
		CCITT16 crc = new CCITT16();
		crc.update(data, 2, 9);
		assertEquals(0x29B1, crc.getValue());
	}
}
