/*
 * Sends a transceiver-location command that carries a query frame built from two fixed bytes and
 * is addressed with 0xFF. Any reply that does not match the command is rejected, and nothing is
 * stored on success.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.infrastructure.basestation.ir.TransceiverFrameSpecification;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsTrxGoCmd extends BSCommand {
	private static final Logger logger = LogManager.getLogger(IRBsTrxGoCmd.class);

	public IRBsTrxGoCmd(Basestation basestation) {
		super(basestation, BasestationCommand.TD_TRXLOCCMD, null, true, 1000);
	}

	@Override
	public IRFrame buildFrame() {
		// The two bytes are only input to buildQueryFrame. The variable is then replaced by the
		// full query frame that call returns.
		byte data[] = new byte[2];
		data[0] = 0;
	
		data[1] = (byte) 0x80;	
		data = TransceiverFrameSpecification.buildQueryFrame(data);
		frame = new IRFrame(this, BasestationFrameSpecification.buildTrxLocFrame(data, (byte) 0xFF));
		return frame;
	}

	@Override
	protected void parseResponse(byte[] response) throws BadResponseException {
		// A mismatch is logged with the received status code and raised as BadResponseException,
		// so the failure reaches the caller.
		if (!matchesCommand(response)) {
			logger.error("E80179 : " + basestation.getAddress() + " frame TRX Frame Type is wrong. Sent "
					+ describe() + " Recived " + getStatusCode(response) + ", expected "
					+ BasestationCommand.TD_TRXLOCCMD.getCode());
			throw new BadResponseException(basestation.getAddress() + " frame TRX Frame Type is wrong. Sent "
					+ describe() + "Recived " + getStatusCode(response));
		}
	}

	@Override
	public String describe() {
		return "IRBsTrxGoCmd";

	}

}
