/*
 * Builds a PLResponse from header and payload and keeps the latest one built in oResponse.
 */
package se.tortevio.infrastructure.basestation;

public class PLResponseSpecification {

	PLResponse oResponse;

	public PLResponse createResponse(byte[] header, byte[] payload) {
		oResponse = new PLResponse(header, payload);
		return oResponse;
	}

}
