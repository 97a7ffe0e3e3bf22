package se.tortevio.infrastructure.basestation.ir.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 * Command that sets and stores the threshold of a transceiver.
 *
 */
public class IRBsTrxThresholdCmd extends IRBsTD_GETTRXPARCmd {
	private static final Logger logger = LogManager.getLogger(IRBsTrxThresholdCmd.class);
	
	/**
	 * Constructor.
	 * 
	 * @param basestation
	 *            Destination basestation.
	 */

	public IRBsTrxThresholdCmd(Basestation basestation) {
		super(basestation, TransceiverParams.TRXPAR_THRESH);
	}
	
	@Override
	protected void parseResponse(byte[] data) throws BadResponseException {
		// The value is stored on the current transceiver before the save, so the save writes the
		// new threshold.
		transceiver.setThreshold(parseThreshold(data));
		basestation.saveTRXState(transceiver);
	}

	@Override
	public String describe() {
		return "IRBsTrxThresholdCmd";
	}

	/**
	 * Extract the threshold data from the response data.
	 * 
	 * @param data
	 *            The payload data.
	 */
	private int parseThreshold(byte[] data) {
		// Bytes 9 and 10 hold the threshold high byte first, so 0x01, 0x2C gives 300. Masking
		// keeps bytes of 0x80 and up from going negative. The response needs at least 11 bytes.
		int thresh = ((data[9] & 0xFF) * 256) + (data[10] & 0xFF);
		logger.debug("D90088 : The TRXReceiverThreshold of TRX <" + transceiver.getTransceiverAddress().getTrxAddressDB() + "> of BS: " + basestation.getBasestationAddress() + " is: " + thresh);
		return thresh;
	}
}
