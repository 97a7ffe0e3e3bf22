/*
 * Queries the status parameter of every transceiver the IR transmission engine holds, one per
 * request, and stores the decoded state. The first buildFrame copies the engine's transceivers
 * into a pending list. Each buildFrame then moves the head of that list into currentTransceiver,
 * and the following parseResponse decodes byte 9 for that transceiver and saves it.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.TransceiverState;
import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;

public class IRBsTrxStatusCmd extends BSCommand {
	private static final Logger logger = LogManager.getLogger(IRBsTrxStatusCmd.class);
	private static final int STATUS_BOOT = 4;
	private static final int STATUS_APPLICATION = 5;

	private List<Transceiver> pendingTransceivers = new ArrayList<>();
	private Transceiver currentTransceiver = null;
	/**
	 * Makes sure the engine list is copied only once, so transceivers already removed from the
	 * pending list are not queued again.
	 */
	private boolean listLoaded = false;

	protected IRBsTrxStatusCmd(Basestation basestation) {
		super(basestation, BasestationCommand.TD_GETTRXPAR, null, true, 0);
	}

	@Override
	protected void parseResponse(byte[] response) throws BadResponseException {
		// Uses the transceiver selected by the preceding buildFrame.
		currentTransceiver.setState(parseTransceiverState(response));
		basestation.saveTRXState(currentTransceiver);
	}

	@Override
	public String describe() {
		return "IRBsTrxStatusCmd";
	}

	@Override
	public boolean isComplete() {
		return this.pendingTransceivers.size() > 0;
	}

	@Override
	public IRFrame buildFrame() {
		if(!listLoaded){
			pendingTransceivers = new ArrayList<>(basestation.getIRTransmissionEngine().getTransceivers());
			listLoaded = true;
		}
		// At least one transceiver must be pending here, because remove(0) on an empty list throws
		// IndexOutOfBoundsException.
		currentTransceiver = pendingTransceivers.remove(0);
		frame = new IRFrame(this,	BasestationFrameSpecification.buildGetTrxParFrame(currentTransceiver.getTransceiverAddress().getTRXAddressData(),
				TransceiverParams.TRXPAR_STATUS.getValue()));
		return frame;
	}

	private TransceiverState parseTransceiverState(byte[] response) {
		TransceiverState state = TransceiverState.FAULTY;
		// A byte 9 value of 5 gives APPLICATION and 4 gives BOOT. Any other value, such as 0,
		// leaves the state as FAULTY.
		if (response[9] == STATUS_APPLICATION) {
			state = TransceiverState.APPLICATION;
		} else if (response[9] == STATUS_BOOT) {
			state = TransceiverState.BOOT;
		}
		logger.debug("D14147 : " + basestation.getBasestationAddress() + " Inside TRXStatusCmd in processResponseFrame TRX STATE is " + state.name() + " :: TRX ADDRESS = " + currentTransceiver.getTransceiverAddress().getTrxAddressDB());
		return state;
	}
}
