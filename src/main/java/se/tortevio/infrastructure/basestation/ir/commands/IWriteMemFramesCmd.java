package se.tortevio.infrastructure.basestation.ir.commands;

/**
 * This interface defines the buildFrame() method used by IRBsWriteMemFramesCmd
 * for building the correct frame (containing data from the hex file), either for transceivers
 * or a base station. TRXWriteMemFramesCmd implements this interface.
 * 
 */
public interface IWriteMemFramesCmd {
	/**
	 * Called once per hex record. Returns the complete payload for that record's frame.
	 */
	public byte[] buildFrame(byte[] data, byte[] address, byte type);
}
