/*
 * Shared base for IR-key commands: execute turns a PLRequest into a PLFT request whose D1 data
 * holds one frame chain per configured IR-key button, then hands it to the transmission request
 * service. buildFrames walks the IR-key configuration, asks the subclass for each button's payload
 * through buildPayload, and wraps it in a label frame addressed with this label's PL id and
 * sequence number. If the configuration yields no frames, the command fails instead of queueing
 * anything.
 */
package se.tortevio.pricerlabel.irKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestDataD1;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLFrameSpecification;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.Command;
import se.tortevio.serverapi.ec.IRKeyButtonEntry;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public abstract class IRKeyCommand implements Command{
	

	private static final Logger logger = LogManager.getLogger(IRKeyCommand.class);

	final PricerLabel label;
	private final CommonServices services;

	IRKeyCommand(PricerLabel label, CommonServices services){

		this.label = label;
		this.services = services;
	}

	private PLFTRequest buildPLFTRequest(PLRequest request){
		// Recharge time comes from the extended driver looked up by this label's barcode in the
		// device capabilities.
		PLFTRequest plftRequest = PLFTRequestFactory.createRequest(request, services.getDevCap().getExtendedDriver(label.getBarcode()).getRechargeTime());

		//Add each button frame to the frame chain as its own chain.
		FrameChainList frameChainList = new FrameChainList();
		// One chain per button: three configured buttons give three chains of one frame each.
		for(Frame frame : buildFrames(plftRequest)){
			frameChainList.addChain(Collections.singletonList(frame));
		}


		//Add frame chain to PLFT request
		PLFTRequestDataD1 d1Data = (PLFTRequestDataD1) PLFTRequestDataFactory.getData(plftRequest);
		d1Data.setFrameChains(frameChainList);

		return plftRequest;
	}

	protected abstract byte[] buildPayload(IRKeyButtonEntry irKey);

	private List<Frame> buildFrames(PLFTRequest request) {

		List<Frame> frames = new ArrayList<>();

		for(IRKeyButtonEntry irKey : services.getConfigService().getIRKeyConfig()) {
			// The byte cast makes this int negative, but the (byte) cast where it is passed to
			// buildFrame restores the same eight bits; low-power buttons use the other value.
			int repeat = (byte) 0xC8;
			
			if(irKey.isLowPower()) {
				repeat = (byte) 0x88;
			}
			
			byte[] irKeyPayload = buildPayload(irKey);
			
			Frame frame = new Frame(PLFrameSpecification.buildFrame(label.getBarcode().getPLId(),
					IRKeyFrameGenerator.COMMAND_ID, 
					IRKeyFrameGenerator.getButtonCode(irKey), 
					label.getSequenceNumber(), 
					irKeyPayload, 
					(byte) 0, 
					(byte) 0, 
					(byte) 0, 
					(byte) 0, 
					(byte) 0, 
					(byte) 0, 
					(byte) repeat, 
					PLDBManager.getInstance().getStoreKeyCode(),
					(byte) 0),
					request);
			// Button code is also stored on the Frame object itself, besides being passed to
			// buildFrame.
			frame.setButtonCode(IRKeyFrameGenerator.getButtonCode(irKey));
			frames.add(frame);
		}
		return frames;

	}

	@Override
	public CommandState execute(PLRequest request) throws TransmissionRequestAddException {
		logger.debug("L43137 : {} System processing {} request for IR-Key", label.getBarcode(), request.getRequestType());
		PLFTRequest plftRequest = buildPLFTRequest(request);

		// An empty IR-key configuration gives no frames, so nothing is queued and the command
		// fails.
		if(!plftRequest.getData().hasFrames()){
			logger.warn("L65335 : {} No IRKey configuration, unable to link IRKEY", label.getBarcode());
			return CommandState.FAILED;
		}

		services.getTransmissionRequestService().addRequest(plftRequest);
		logger.debug("L43138 : {} Frame For  {} for IR-Key sent to PLFT subsystem", label.getBarcode(), request.getRequestType());

		// The outcome arrives later through the subclass's handleResponse.
		return CommandState.WAITING_FOR_RESPONSE;
	}
}
