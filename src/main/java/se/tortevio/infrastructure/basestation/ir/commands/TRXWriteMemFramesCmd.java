package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.TransceiverFrameSpecification;

/**
 * Class that implements the IWriteMemFramesCmd interface. Responsible
 * for building frames to be sent to the transceivers
 * 
 */
public class TRXWriteMemFramesCmd implements IWriteMemFramesCmd {
		
	/**
	 * This method builds the correct frame to be sent to the transceivers
	 */
	@Override 
	public byte[] buildFrame(byte[] data, byte[] address, byte type) {
		// Wraps the transceiver payload in a basestation transceiver frame. Address and type come
		// from the hex record.
		byte[] payloadData = TransceiverFrameSpecification.buildPayloadFrame(type, address, data);
		return BasestationFrameSpecification.buildTrxLocFrame(payloadData, (byte)0xFF);
	}
	
}
