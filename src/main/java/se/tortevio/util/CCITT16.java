package se.tortevio.util;

import java.util.zip.Checksum;

/**
 * Calculates a CRC16 CCITT (Consultative Committee for International Telephone and Telegraph)
 * checksum.
 */
public class CCITT16 implements Checksum {
	
	private int checkSum;
	private final int initialValue;
	/**
	 * 0x1021, the x^16+x^12+x^5+1 polynomial. The x^16 term is implicit and is dropped by the
	 * 16-bit mask in getValue.
	 */
	private final static int polynomial = (1 << 12) | (1 << 5) | (1 << 0);
	
	public CCITT16() {
		this(0xffff);
	}
	
	private CCITT16(int initialValue) {
		this.initialValue = initialValue;
		reset();
	}
	
	/** {@inheritDoc} */
	public long getValue() {
		return checkSum & 0xffff;
	}

	/** {@inheritDoc} */
	public void reset() {
		checkSum = initialValue;
	}

	/** {@inheritDoc} */
	public void update(int b) {
		byte newByte = (byte) b;
		int newCheckSum = checkSum;
		for (int i = 0; i < 8; i++) {
			// Bits are fed most significant first.
			boolean bit = ((newByte >> (7 - i) & 1) == 1);
			boolean c15 = ((newCheckSum >> 15 & 1) == 1);
			newCheckSum <<= 1;
			if (c15 ^ bit) newCheckSum ^= polynomial;
		}
		checkSum = newCheckSum;			
	}

	/** {@inheritDoc} */
	public void update(byte[] bytes, int start, int end) {
		// The third argument is used as a length, not an exclusive end index.
		for (int i = start; i < start + end; i++) {
			update(bytes[i]);
		}
	}
}
