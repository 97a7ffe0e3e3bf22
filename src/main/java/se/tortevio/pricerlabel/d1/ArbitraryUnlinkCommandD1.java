/*
 * Unlinks a D1 label, keeping the parent's unlink steps and changing only how the response is
 * handled.
 */
package se.tortevio.pricerlabel.d1;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.request.FinalTaskArbitraryUnlinkD1Dm;

public class ArbitraryUnlinkCommandD1 extends UnLinkCommandD1 {
	private static final Logger log = LogManager.getLogger(ArbitraryUnlinkCommandD1.class);
	
	public ArbitraryUnlinkCommandD1(PricerLabel pricerlabel, CommonServices commonServices) {
		super(pricerlabel, commonServices);
	}
	
	@Override
	public CommandState handleResponse(PLFTResponse response) {
		// Whatever the response holds, a final-task request for the arbitrary unlink is attached,
		// and the command finishes so the next one can run.
		response.setFinalTaskRequest(new FinalTaskArbitraryUnlinkD1Dm());
    	return CommandState.DONE_PROCESS_NEXT;
	}
}
