/*
 * Asks a D1 label to verify the checksum stored for it in the D1 database and records the outcome.
 * execute reads the stored checksum for module 0 and sends one frame chain with two reversed
 * frames: one with CH2BYTEOKn and one with CH2BYTENOKn, both carrying that checksum.
 * handleResponse checks which of the two commands got an IR response and derives a ChecksumState
 * through the inherited determineChecksumState. It stores that state with the checksum service
 * under the id from the request's PLRequestTypeDataChecksum data, so that command data must be
 * present on the request.
 */
package se.tortevio.pricerlabel.d1;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.general.ChecksumState;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.framecodec.IRCommand;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestDataD1;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLFrameSpecification;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.d1dm.VerifyChecksumCommand;
import se.tortevio.pricerlabel.request.PLRequestTypeDataChecksum;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class VerifyChecksumCommandD1 extends VerifyChecksumCommand {

	private static final Logger logger = LogManager.getLogger(VerifyChecksumCommandD1.class);

	public VerifyChecksumCommandD1(PricerLabel label, CommonServices services) {
		super(label, services);
	}

	@Override
	public CommandState execute(PLRequest request) throws TransmissionRequestAddException {
		// Only module 0 is checked; the same index is used for the database lookup and inside both
		// frames.
		byte moduleIndex = 0;
		D1PLDBManager plDBManager=D1PLDBManager.getD1Instance();
		int checksum = plDBManager.getEslChecksum(getBarcode().getPLId(), moduleIndex);
		PLFTRequest verifyChecksumRequest = createChecksumRequest(request, checksum, moduleIndex);
		sendRequest(verifyChecksumRequest);
		return CommandState.WAITING_FOR_RESPONSE;
	}

	private PLFTRequest createChecksumRequest(PLRequest request, int checksum, byte moduleIndex) {
		PLFTRequest plftRequest = PLFTRequestFactory.createRequest(request, getRechargeTime());
		FrameChainList frameChainList = buildFrameChain(plftRequest, moduleIndex, checksum);
		((PLFTRequestDataD1) PLFTRequestDataFactory.getData(plftRequest)).setFrameChains(frameChainList);
		return plftRequest;
	}

	@Override
	public CommandState handleResponse(PLFTResponse response) throws TransmissionRequestAddException {
		PLFTRequest plftRequest = response.getPlftRequest();
		// Both flags are read independently; determineChecksumState decides what each combination,
		// including both or neither, means.
		boolean checksumOk = hasIrResponse(plftRequest,IRCommand.CH2BYTEOKn);
		boolean checksumNok = hasIrResponse(plftRequest, IRCommand.CH2BYTENOKn);
		ChecksumState checksumState = determineChecksumState(response, checksumOk,checksumNok,getBarcode());
		storeChecksumState(response.getRequest(), checksumState);
		return CommandState.DONE_PROCESS_NEXT;
	}

	private void storeChecksumState(PLRequest request, ChecksumState checksumState) {
		// The id comes from command data attached to the original PLRequest, not from the PLFT
		// request.
		PLRequestTypeDataChecksum checksumRequestData = request.getCommandData(PLRequestTypeDataChecksum.class);
		services.getChecksumService().setState(checksumRequestData.getId(), checksumState);
	}

	/**
	 * modulo receives the module index and nbytes receives the checksum value, as the call in
	 * createChecksumRequest passes them.
	 */
	private FrameChainList buildFrameChain(PLFTRequest request, byte modulo, int nbytes) {
		FrameChainList chainList = new FrameChainList();
		List<Frame> frameList = new ArrayList<>(1);
		//value ok and value nok frame
		frameList.add(new Frame(buildFrameBytes(modulo, nbytes, request, IRCommand.CH2BYTEOKn), request));
		frameList.add(new Frame(buildFrameBytes(modulo, nbytes, request, IRCommand.CH2BYTENOKn), request));
		// Both frames go into one chain, so they travel together in a single request.
		chainList.addChain(frameList);
		return chainList;
	}
	private byte[] buildFrameBytes(byte modulo, int nBytes, PLFTRequest request, IRCommand command) {
		// The PL id comes from the request's barcode and the protocol code from its protocol; the
		// fixed zero byte is passed unchanged to the frame builder.
		return PLFrameSpecification.buildReversedFrame(request.getBarcode().getPLId(), request.getProtocol().getProtocolCode(), modulo, nBytes, (byte) 0, command);
	}
}
