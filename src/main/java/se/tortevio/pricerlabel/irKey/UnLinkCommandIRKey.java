package se.tortevio.pricerlabel.irKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.request.FinalTaskUnlinkIrKey;
import se.tortevio.serverapi.ec.IRKeyButtonEntry;

/**
 * Unlink for IR keys: every configured button gets a cleared payload, of the same length as the
 * one a link sends, and the key is removed once the command ends.
 */
public class UnLinkCommandIRKey extends IRKeyCommand {

	private static final Logger logger = LogManager.getLogger(UnLinkCommandIRKey.class);

	public UnLinkCommandIRKey(PricerLabel label, CommonServices services) {
		super(label, services);
	}

	/**
	 * The key is removed whatever the response, as for the other unlink commands.
	 */
	@Override
	public CommandState handleResponse(PLFTResponse response) {
		logger.debug("L43139 : {} IR-Key unlink response, nack: {}", label.getBarcode(), response.isRoaming());
		response.setFinalTaskRequest(new FinalTaskUnlinkIrKey());
		return CommandState.DONE_PROCESS_NEXT;
	}

	@Override
	protected byte[] buildPayload(IRKeyButtonEntry irKey) {
		return new byte[IRKeyFrameGenerator.generateFrame(irKey).length];
	}
}
