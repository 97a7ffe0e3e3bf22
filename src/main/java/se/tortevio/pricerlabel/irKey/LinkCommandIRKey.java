/*
 * Link command for IR keys: its payloads come from IRKeyFrameGenerator, and a response counts as
 * an acknowledgement exactly when it is not roaming, which moves on to the next request; otherwise
 * the label is handed to roaming.
 */
package se.tortevio.pricerlabel.irKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.serverapi.ec.IRKeyButtonEntry;

public class LinkCommandIRKey extends IRKeyCommand {
	
	private static final Logger logger = LogManager.getLogger(LinkCommandIRKey.class);
	
	public LinkCommandIRKey(PricerLabel label, CommonServices services) {
		super(label, services);
	}
	
	@Override
	public CommandState handleResponse(PLFTResponse response) {
		if (isAck(response)) {
			return CommandState.DONE_PROCESS_NEXT;
		}
		return CommandState.NACK_RESPONSE_SEND_TO_ROAMING;
	}
	
	/**
	 * No other field of the response is checked.
	 */
	private boolean isAck(PLFTResponse response) {
		return !response.isRoaming();
	}

	@Override
	protected byte[] buildPayload(IRKeyButtonEntry irKey) {
		return IRKeyFrameGenerator.generateFrame(irKey);
	}
}
