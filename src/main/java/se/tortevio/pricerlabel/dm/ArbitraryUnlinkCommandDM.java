/*
 * Unlink variant whose response handling only attaches a final arbitrary-unlink task to the
 * response and then moves on. Execution is inherited unchanged from the unlink command.
 */
package se.tortevio.pricerlabel.dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.request.FinalTaskArbitraryUnlinkD1Dm;

public class ArbitraryUnlinkCommandDM extends UnLinkCommandDM {
	private static final Logger L = LogManager.getLogger(ArbitraryUnlinkCommandDM.class);

	public ArbitraryUnlinkCommandDM(PricerLabel barcode, CommonServices plService) {
		super(barcode, plService);
	}

	/**
	 * The response content is never inspected, so every response ends this command.
	 */
	@Override
	public CommandState handleResponse(PLFTResponse plResponse) {
		//Set FinalTaskRequest
		plResponse.setFinalTaskRequest(new FinalTaskArbitraryUnlinkD1Dm());
		return CommandState.DONE_PROCESS_NEXT;
	}
}
