/*
 * Holds a response payload array as given; it stays null with the no-argument constructor.
 */
package se.tortevio.infrastructure.basestation;

public class PLResponse {

	private byte[] payload;
	
	public PLResponse() {
	}

	public PLResponse(byte[] header, byte[] payload) {
		this.payload = payload;
	}

	public byte[] getPayload() {
		return payload;
	}

}
