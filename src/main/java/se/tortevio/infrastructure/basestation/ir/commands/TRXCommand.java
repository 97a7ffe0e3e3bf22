/*
 * Base for commands that query one transceiver parameter at a time across a basestation's
 * transceivers. The constructor copies the engine's transceiver list. Each buildFrame removes the
 * first entry into transceiver and builds a get-parameter frame from its address and the params
 * byte. Response handling therefore sees the transceiver whose frame was built last.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;

public abstract class TRXCommand extends BSCommand {
	protected List<Transceiver> transceivers;
	protected Transceiver transceiver = null;
	private TransceiverParams params;

	protected TRXCommand(Basestation basestation, BasestationCommand type, TransceiverParams params) {
		super(basestation, type, null);
		this.transceivers = new ArrayList<Transceiver>(basestation.getIRTransmissionEngine().getTransceivers());
		this.params = params;
	}

	/**
	 * Returns true while transceivers remain. Calling buildFrame on an empty list throws
	 * IndexOutOfBoundsException from remove(0).
	 */
	@Override
	public boolean isComplete() {
		return transceivers.size() > 0;
	}

	protected void selectNextTransceiver() {
		transceiver = transceivers.remove(0);
	}

	/**
	 * Builds the frame for the current transceiver without moving to the next one. It needs
	 * selectNextTransceiver to have run first.
	 */
	protected IRFrame buildFrame2() {
		byte[] data = BasestationFrameSpecification.buildGetTrxParFrame(transceiver.getTransceiverAddress().getTRXAddressData(),params.getValue());
        frame = new IRFrame(this, data);
		return frame;
	}

	@Override
	public IRFrame buildFrame() {
		selectNextTransceiver();
		return buildFrame2();
	}
	
	protected void setParams(TransceiverParams params) {
		this.params = params;
	}
}
