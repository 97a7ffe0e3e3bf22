/*
 * Reads a transceiver's cable delay parameter, stores it, and persists the transceiver through the
 * basestation.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsTrxCableDelayCmd extends IRBsTD_GETTRXPARCmd {

	public IRBsTrxCableDelayCmd(Basestation basestation) {
		super(basestation, TransceiverParams.TRXPAR_DELAY);
	}

	@Override
	protected void parseResponse(byte[] response) throws BadResponseException {
		// The delay is the single byte at index 9 of the response.
		transceiver.setCableDelay(response[9]);
		basestation.saveTRXState(transceiver);
	}

	@Override
	public String describe() {
		return "IRBsTrxCableDelayCmd";
	}

}
