/*
 * Audits a label by sending a request whose data comes from an audit data generator, then judges
 * from the response whether the label is still linked. A response that is not roaming counts as
 * linked and ends the command with DONE_PROCESS_NEXT. A roaming response is passed to the
 * inherited onNack, and whatever state it returns becomes the command's result.
 */
package se.tortevio.pricerlabel.d1dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorD1DMAudit;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.AbstractCommand;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class AuditCommandD1DM extends AbstractCommand {
	
	 private static final Logger logger = LogManager.getLogger(AuditCommandD1DM.class);
	
	public AuditCommandD1DM(PricerLabel label, CommonServices services) {
		super(label, services);
	}

	@Override
	public CommandState execute(PLRequest request) throws TransmissionRequestAddException {
		  PLFTRequest plftRequest = PLFTRequestFactory.createRequest(request, getRechargeTime());
		  logger.info("I42727 : System gets the PL Audit Request  for PL Barcode {} with  request ID  {}",getBarcode(),plftRequest.getId());
          PLFTDataGeneratorD1DMAudit plftDataGen = new PLFTDataGeneratorD1DMAudit(plftRequest);
          // The generator must be set before sending, because the transmission takes its frame
          // data from it.
          plftRequest.getData().setDataGenerator(plftDataGen);
          logger.debug("D42728 : PL Audit Command: Creates PLFT Request for PLBarcode {} with request ID {}",getBarcode(),plftRequest.getId());
          sendRequest(plftRequest);
          logger.info("I42729 : Audit Command send the PLFT Request for transmission for PLBarcode {} with Request ID {}",getBarcode(),plftRequest.getId());
		return CommandState.WAITING_FOR_RESPONSE;
	}
	
	@Override
	public CommandState handleResponse(PLFTResponse response) {
		// Only the roaming flag is consulted; any other content of the response does not affect
		// the outcome.
		boolean linked = !response.isRoaming();
		logger.info("I42733 :  PL Audit Command get Response {} for PL barcode {} with Request Id {}",linked,getBarcode(),response.getPlftRequest().getId());
		if (linked) { 
			// The OK state is only logged here; this method makes no state change itself.
			logger.info("I42734 :  Update the PL State to: {}",ESLState.OK);
			return CommandState.DONE_PROCESS_NEXT; 
		}
			logger.info("I42737 :  Update the PL State to: {}",ESLState.ROAMING);
			// The roaming case's outcome and any state change are left to onNack.
			return onNack(response);
	}
}
