/*
 * Stores a fixed number of bits packed into a byte array, eight per byte, with image bit 0 in
 * either the most or least significant bit of the first byte. Single bits are set, cleared and
 * read by position, and whole bytes are read back unsigned. The backing array is handed out as is,
 * so writes through it show up in the image.
 */
package se.tortevio.pricerlabel.dm.image;

public class BitArrayImage {
	private final int length;
	private final int blockLength;
	private final byte[] data;
	private final boolean msbFirst;
	
	public BitArrayImage(int length, boolean msbFirst) {
		this.length = length;
		// Bytes needed to hold length bits, rounded up: 13 bits gives (12 / 8) + 1 = 2 bytes, 16
		// gives 2, and 0 gives 1 because -1 / 8 truncates to 0.
		this.blockLength = ((length - 1) / 8) + 1;
		this.data = new byte[blockLength];
		this.msbFirst = msbFirst;
	}

	public BitArrayImage(int length) {
		this(length, true);
	}
	
	/**
	 * Wraps the given array without copying and counts every bit of it, so the length is always a
	 * multiple of 8 and the bit order is most significant first.
	 */
	public BitArrayImage(byte[] arr) {
		this.blockLength = arr.length;
		this.length = blockLength * 8;
		this.data = arr;
		this.msbFirst = true;
	}
	
	public void setBit(int position) {
		checkPosition(position);
		int byteIndex = byteIndex(position);
		data[byteIndex] = (byte)(data[byteIndex] | (1 << (msbFirst?msbOffset(position):lsbOffset(position))));
	}

	private int byteIndex(int position) {
		return position / 8;
	}

	private byte lsbOffset(int position) {
		return (byte) (position % 8);
	}

	private byte msbOffset(int position) {
		// With msbFirst, position 0 is bit 7 of byte 0 and position 10 is bit 5 of byte 1.
		return (byte) (7 - (position % 8));
	}
	
	public void clearBit(int position) {
		checkPosition(position);
		int byteIndex = byteIndex(position);
		data[byteIndex] = (byte)(data[byteIndex] & ~(1 << (msbFirst?msbOffset(position):lsbOffset(position))));
	}
	
	public void setBitValue(int position, int v) {
		checkPosition(position);
		if(v == 0) {
			clearBit(position);
		} else {
			setBit(position);
		}
	}
	
	public int getBit(int position) {
		checkPosition(position);
		byte offset = msbFirst?msbOffset(position):lsbOffset(position);
		int byteindex = byteIndex(position);
		// Masks out the one bit and shifts it down, so the result is always 0 or 1.
		return ((data[byteindex] & (1 << offset)) >>> offset);
	}
	
	private void checkPosition(int position) {
		if (position >= length) {
			throw new ArrayIndexOutOfBoundsException("Accessing bitArrayImage out of bounds, position: " + position + ", length: " + length);
		}
	}
	
	private void checkBlock(int block) {
		if(block >= blockLength) {
			throw new ArrayIndexOutOfBoundsException("Accessing bitArrayImage out of bounds, block: " + block + ", arrLength: " + blockLength);
		}
	}
	
	public int getUnsignedByte(int i) {
		checkBlock(i);
		return 0xFF & data[i];
	}
	
	public byte[] getData() {
		return data;
	}
	
	@Override
	public String toString() {
		StringBuilder bld = new StringBuilder(length);
		for(int i = 0; i < length; i++) {
			bld.append(getBit(i));
		}
		return bld.toString();
	}

	public int getLength() {
		return length;
	}
	
	public int getBlockCount() {
		return blockLength;
	}
}
