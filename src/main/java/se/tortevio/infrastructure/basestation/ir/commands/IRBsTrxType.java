package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 * Command that sets and stores the type of a transceiver.
 *
 */
public class IRBsTrxType extends IRBsTD_GETTRXPARCmd {
	
	public IRBsTrxType(Basestation basestation) {
		super(basestation, TransceiverParams.TRXPAR_TYPE);
	}
	
	@Override
	protected void parseResponse(byte[] data) throws BadResponseException {
		transceiver.setParType(parseType(data));
		basestation.saveTRXState(transceiver);
	}

	@Override
	public String describe() {
		return "IRBsTrxType";
	}

	/**
	 * Extract the type data from the response data.
	 * 
	 * @param data
	 *            The payload data.
	 */
	private int parseType(byte[] data) {
		// Byte 9 is sign-extended, so codes 0x80 and above come out negative. IRTRX50Command keeps
		// only transceivers whose type is at least 18.
		return data[9];
	}
}
