/*
 * Decodes one raw basestation response frame into an id, a code taken from byte 4 and a copied
 * payload. It also carries the transceiver or PL response objects that other code attaches
 * afterwards through the setters. Both constructors parse the same way; only the second records a
 * command id, which otherwise stays 0.
 */
package se.tortevio.infrastructure.basestation;

import se.tortevio.commons.util.ByteCharConvUtil;

public class BasestationResponseIR {

	private byte code;
	private int id;
	private byte[] payload;
	private byte commandId;

	private TransceiverResponse transceiverResponse = null;
	private PLResponse plResponse = null;
	
	
	
	/**
	 * The payload length is the unsigned 16-bit value of bytes 7 (high) and 8 (low); the payload
	 * starts at byte 9.
	 * @param id
	 * @param responseDataBytes
	 */
	public BasestationResponseIR(int id, byte[] responseDataBytes ){
		this.id = id;
		byte byte7 = responseDataBytes[7];
		
		byte byte8 = responseDataBytes[8];
		int size = ByteCharConvUtil.unsignedShortToInt(new byte[] { byte7, byte8 });
		checkPayloadSize(size, responseDataBytes);
		payload = new byte[size];
		for ( int i = 0; i < payload.length; i++){
			payload[i] = responseDataBytes[9+i];
		}
		code = responseDataBytes[4];
	}
	/**
	 * The payload length is the unsigned 16-bit value of bytes 7 (high) and 8 (low); the payload
	 * starts at byte 9.
	 * @param id
	 * @param cmdId
	 * @param responseDataBytes
	 */
	public BasestationResponseIR(int id, byte cmdId, byte[] responseDataBytes ){
		this.id = id;
		this.commandId = cmdId;
		byte byte7 = responseDataBytes[7];
		
		byte byte8 = responseDataBytes[8];
		int size = ByteCharConvUtil.unsignedShortToInt(new byte[] { byte7, byte8 });
		checkPayloadSize(size, responseDataBytes);
		payload = new byte[size];
		for ( int i = 0; i < payload.length; i++){
			payload[i] = responseDataBytes[9+i];
		}
		code = responseDataBytes[4];
	}
	/**
	 * Rejects a declared length that would read past the array: a 12-byte frame allows at most 3
	 * payload bytes (12 - 9), so a length of 4 throws IllegalArgumentException before any copying.
	 */
	private static void checkPayloadSize(int size, byte[] responseDataBytes) {
		if (size < 0 || size > responseDataBytes.length - 9) {
			throw new IllegalArgumentException("Invalid payload length " + size + " for response of " + responseDataBytes.length + " bytes");
		}
	}
	public byte getCommandId() {
		return commandId;
	}
	
	public TransceiverResponse getTransceiverResponse() {
		return transceiverResponse;
	}
	
	public byte getCode() {
		return code;
	}

	public int getId() {
		return id;
	}

	/**
	 * An id of 0 counts as invalid.
	 */
	public boolean isValid() {
		return id != 0;
	}
	
	public byte[] getPayload() {
		return payload;
	}
	
	public byte[] extractBytes(byte b) {
		return null;
	}

	public void setTransceiverResponse(TransceiverResponse transceiverResponse) {
		this.transceiverResponse = transceiverResponse;
	}
	public void setPlResponse(PLResponse plResponse) {
		this.plResponse = plResponse;
	}

	public PLResponse getPlResponse() {
		return plResponse;
	}
	
	/**
	 * Returns the same array as getPayload; after clearPayload both return null.
	 */
	public byte[] getRawPayload() {
		return payload;
	}


	public void clearPayload() {
		payload = null;
	}
	@Override
	public String toString() {
		// Prints the code from byte 4 under the label commandID, not the commandId field.
		return "BasestationResponseIR(commandID=" + getCode() + ")";
	}


}
