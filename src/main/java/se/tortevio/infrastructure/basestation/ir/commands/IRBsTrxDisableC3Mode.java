/*
 * Turns off C3 mode on the transceiver held in the inherited command state by sending a
 * set-parameter frame with a one-byte zero payload. The reply is not inspected; it only produces a
 * debug log line.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsTrxDisableC3Mode extends IRTRX50Command {
    private static final Logger logger = LogManager.getLogger(IRBsTrxDisableC3Mode.class);

    public IRBsTrxDisableC3Mode(Basestation basestation) {
        super(basestation, BasestationCommand.TD_SETTRXPAR, TransceiverParams.TRXPAR_C3MODE);
    }

    @Override
    protected void parseResponse(byte[] response) throws BadResponseException {
        logger.debug("L90124 : SetC3ModeisDone ");
    }

    @Override
    public String describe() {
        return "IRBsTrxSetC3Mode";
    }

    @Override
    protected IRFrame buildFrame2() {
        byte[] payload = new byte[]{0}; //set param to false
        // The frame uses the current transceiver's address data, so a transceiver must already be
        // selected when this runs. The parameter code comes from the C3 mode entry.
        byte[] frame = BasestationFrameSpecification.buildSetTrxParFrame(
                transceiver.getTransceiverAddress().getTRXAddressData(), payload, TransceiverParams.TRXPAR_C3MODE.getValue());
        this.frame = new IRFrame(this, frame);
        return this.frame;
    }
}
