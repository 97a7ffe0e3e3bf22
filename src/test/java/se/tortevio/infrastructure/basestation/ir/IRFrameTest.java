/*
 * Builds two IRFrame instances from BasestationFrameSpecification frames, sets a sequence on each
 * and compares the whole byte output, so one test pins both where the sequence lands and the
 * trailing checksum.
 */
package se.tortevio.infrastructure.basestation.ir;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class IRFrameTest {

	/**
	 * The sequence goes at index 5 of a frame with a one-byte length and at index 6 of one with a
	 * two-byte length; the last byte is the low 8 bits of the sum of all the others.
	 */
	@Test
	public void sequenceIsPlacedByFrameTypeAndLastByteIsTheByteSum() {
		IRFrame getPar = new IRFrame(null, BasestationFrameSpecification.buildGetParFrame(BasestationParams.PARAM_HWID.getCode()));
		getPar.setSequence(0x8B);
		// The sum of the first ten bytes is 2+1+7+2+4+139+0+1+9+3 = 168, which is the last byte
		// 0xA8.
		assertArrayEquals(new byte[] { 0x02, 0x01, 0x07, 0x02, 0x04, (byte) 0x8B, 0x00, 0x01, 0x09, 0x03, (byte) 0xA8 }, getPar.getBytes());

		IRFrame switchEnv = new IRFrame(null, BasestationFrameSpecification.buildEmptyFrame());
		switchEnv.setSequence(5);
		assertArrayEquals(new byte[] { 0x02, 0x02, 0x00, 0x06, 0x02, 0x22, 0x05, 0x00, 0x00, 0x03, 0x36 }, switchEnv.getBytes());
	}
}
