/*
 * Sends a 16-byte mask to the basestation with the TD_IRTXMASK command type, framed by
 * buildDataBlockFrameAlt, and expects no response data. The one-argument constructor builds a
 * default mask, and the two-argument one uses the caller's array.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 * Command that sets the base stations Mask. 
 */
public class IRRxMaskCmd extends BSCommand {
	private final byte[] mask;

	public IRRxMaskCmd(Basestation base) {
		super(base, BasestationCommand.TD_IRTXMASK, null);
		// The default mask has bytes 0 to 3 set to 0 and bytes 4 to 15 set to 0xFF.
		this.mask = new byte[16];
		for (int i = 0; i < 4; i++)
			mask[i] = 0;
		for (int i = 4; i < 16; i++)
			mask[i] = (byte) 255;
	}

	public IRRxMaskCmd(Basestation base, byte[] mask) {
		super(base, BasestationCommand.TD_IRTXMASK, null);
		// The array is kept by reference, so any change the caller makes before buildFrame is what
		// gets sent.
		this.mask = mask;
	}


	@Override
	public IRFrame buildFrame() {
        frame = new IRFrame(this, BasestationFrameSpecification.buildDataBlockFrameAlt(mask));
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
