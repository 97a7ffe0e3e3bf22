/*
 * Roaming command for IR keys, built on RoamingCommandBase. The first roam request and its
 * follow-up both carry the same content: a single chain holding one ping frame addressed with the
 * IR-key command id. They differ only in request type, with the first built as a roam request with
 * roam data and the follow-up as a plain request with D1 data. When the roam response arrives, a
 * forced update for the same barcode is queued at the response's priority.
 */
package se.tortevio.pricerlabel.irKey;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameType;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.ProvidesNewHomeTrxListInformation;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestDataD1;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.plframetransmission.request.PLFTRequestDataRoam;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLFrameSpecification;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.Command;
import se.tortevio.pricerlabel.d1dm.RoamingCommandBase;
import se.tortevio.serverapi.ec.ConfigId;

public class RoamingCommandIRKey extends RoamingCommandBase implements Command {

	private static final Logger logger = LogManager.getLogger(RoamingCommandIRKey.class);

	public RoamingCommandIRKey(PricerLabel label, CommonServices services) {
		super(label, services);
		
	}
	
	@Override
	protected CommandState handleRoamResponse(PLFTResponse response, ProvidesNewHomeTrxListInformation trxListInformation) {
		// Roam stage and trx group are taken from trxListInformation and go with the queued forced
		// update.
		return queueRoamRequest(new PLRequest(PLRequestType.FORCED_UPDATE, getBarcode(), response.getRequest().getPriority()), new ConfigId(-1), trxListInformation.getRoamStage(), trxListInformation.getTrxGroup());
	}
	
	
	private FrameChainList buildPingChain(PLFTRequest plftRequest) {
		
		// setRequest below ties the ping frame to the same PLFT request that will carry the chain.
		Frame pingFrame = new Frame(PLFrameSpecification.buildPingFrame(plftRequest.getBarcode().getPLId(), IRKeyFrameGenerator.COMMAND_ID), FrameType.PING_FRAME);
		FrameChainList frameChainList = new FrameChainList();
		List<Frame> chainList = new ArrayList<>();
		chainList.add(pingFrame);
		frameChainList.addChain(chainList);
		pingFrame.setRequest(plftRequest);
		
		return frameChainList;
	}
	
	@Override
	public PLFTRequest generateRequest(PLRequest request) {
		logger.info("I43136 : System gets the RoamingCommand  for IRKey  with  PLBarcode " + getBarcode());

		// The roam request is built from the label itself, not just the barcode, with the recharge
		// time from the base class.
		PLFTRequest plftRequest = PLFTRequestFactory.createRoamRequest(label, request, getRechargeTime());

		PLFTRequestDataRoam roamData = (PLFTRequestDataRoam) PLFTRequestDataFactory.getData(plftRequest);
		roamData.setFrameChains(buildPingChain(plftRequest));

		return plftRequest;

	}
	
	@Override
	public PLFTRequest generateFollowUpRequest(PLRequest request) {

		logger.info("L67371 : System gets the RoamingCommand  for IRKey  with  PLBarcode " + getBarcode());

		// Unlike generateRequest, this is an ordinary request, so its data is cast to D1 rather
		// than roam data.
		PLFTRequest plftRequest = PLFTRequestFactory.createRequest(request, getRechargeTime());
		PLFTRequestDataD1 d1Data = (PLFTRequestDataD1) PLFTRequestDataFactory.getData(plftRequest);
		d1Data.setFrameChains(buildPingChain(plftRequest));

		return plftRequest;
	}
}
