/*
 * Sends a transceiver-location command that wraps a default transceiver frame and addresses it
 * with 0xFF. Any reply is accepted, with no checks and no state changes.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.infrastructure.basestation.ir.TransceiverFrameSpecification;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsTrxFillMemory extends BSCommand {

    public IRBsTrxFillMemory(Basestation basestation) {
        super(basestation, BasestationCommand.TD_TRXLOCCMD, null, true, 1000);
    }

    @Override
    public IRFrame buildFrame() {
        // A new default frame is built on each call and used as the inner payload of the location
        // frame.
        frame = new IRFrame(this, BasestationFrameSpecification.buildTrxLocFrame(
                                TransceiverFrameSpecification.createDefaultFrame(), (byte) 0xFF));
        return frame;
    }

    /**
     * No matchesCommand check is made here, unlike in the go command, so a reply of any type
     * passes.
     */
    @Override
    protected void parseResponse(byte[] response) throws BadResponseException {
    }

    @Override
    public String describe() {
        return "IRBsTrxFillMemory";
    }
}
