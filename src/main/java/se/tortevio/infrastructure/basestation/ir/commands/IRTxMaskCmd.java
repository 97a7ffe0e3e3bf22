/*
 * Sends a caller-supplied mask to the basestation with the TD_IRTXMASK command type, framed by
 * buildDataBlockFrame, and expects no response data.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 * Command that sets the base stations txMask. 
 */
public class IRTxMaskCmd extends BSCommand {
	private final byte[] mask;

	public IRTxMaskCmd(Basestation base, byte[] mask) {
		super(base, BasestationCommand.TD_IRTXMASK, null);
		this.mask = mask;
	}

	@Override
	public IRFrame buildFrame() {
        // IRRxMaskCmd uses the same command type but frames with buildDataBlockFrameAlt instead.
        // Both classes return IRMaskSubcellCmd from describe.
        frame = new IRFrame(this, BasestationFrameSpecification.buildDataBlockFrame(mask));
		return frame;
	}

	@Override
	protected void parseResponse(byte[] data) throws BadResponseException {
		// No specified response frame.
	}

	@Override
	public String describe() {
		return "IRMaskSubcellCmd";
	}

}
