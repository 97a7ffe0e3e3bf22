/*
 * The wire bytes of one IR command frame, with its owning command, its sequence number and its
 * send and receive times. The sequence byte is at index 5 when byte 1 is 1 and at index 6
 * otherwise. The constructor reads it there, and setSequence writes it there and recomputes the
 * final checksum byte, changing the array in place.
 */
package se.tortevio.infrastructure.basestation.ir;

public class IRFrame {

	private int sequence;
	private final IRCommand command;
	private Long txTime = null;
	private Long rxTime = null;
	private byte[] bytes;

	public IRFrame(IRCommand command, byte[] bytes) {
		// Read the sequence number
		if (bytes[1] == 1) {
			this.sequence = (bytes[5] & 0xFF);
		} else {
			this.sequence = (bytes[6] & 0xFF);
		}
		this.command = command;
		this.bytes = bytes;
	}

	public void setSequence(int sequence) {
		if (bytes[1] == 1) {
			bytes[5] = (byte) sequence;
		} else {
			bytes[6] = (byte) sequence;
		}

		this.sequence = (sequence & 0xFF);
		// Clears the old checksum first so it is not counted in the new sum.
		bytes[bytes.length - 1] = 0;
		bytes[bytes.length - 1] = checksum(bytes);
	}

	public byte[] getBytes() {
		return bytes;
	}

	private byte checksum(byte[] frame) {
		int sum = 0;
		for (int i = 0; i < frame.length; ++i) {
			sum = sum + frame[i];
		}

		// Sum of all bytes mod 256; a sum of 300 gives 44, and the byte cast keeps the low eight
		// bits, so signed byte values yield the same checksum as unsigned ones.
		return (byte) (sum % 256);
	}

	public int getSequence() {
		return sequence;
	}

	public IRCommand getCommand() {
		return command;
	}

	public Long getTxTime() {
		return txTime;
	}

	public void setTxTime(Long txTime) {
		this.txTime = txTime;
	}

	public Long getRxTime() {
		return rxTime;
	}

	public void setRxTime(Long rxTime) {
		this.rxTime = rxTime;
	}
}
