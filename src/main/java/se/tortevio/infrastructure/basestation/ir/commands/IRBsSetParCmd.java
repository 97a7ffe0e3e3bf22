/*
 * Sends a TD_SETPAR frame that sets a caller-chosen parameter id to caller-supplied bytes, and
 * does not inspect the reply.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsSetParCmd extends BSCommand {
    static final int MAX_PARAM_BYTES = 18;
    private byte parameterId;
    private byte[] payload;

    public IRBsSetParCmd(Basestation basestation, byte parametedid, byte[] payload) {
        super(basestation, BasestationCommand.TD_SETPAR, null);
        parameterId = parametedid;
        // The array is stored by reference, so changes the caller makes before buildFrame runs
        // appear in the frame.
        this.payload = payload;
    }

    @Override
    protected void parseResponse(byte[] responseMessage) throws BadResponseException {
        // Nothing to do
    }

    @Override
    public IRFrame buildFrame() {
        // The parameter id and payload go unchanged into buildTypeThreeFrame, the same builder the
        // fixed-parameter TD_SETPAR commands use.
        byte[] frame = BasestationFrameSpecification.buildTypeThreeFrame(parameterId, payload);
        this.frame = new IRFrame(this, frame);
        return this.frame;
    }

    @Override
    public String describe() {
        return "IRBsSetParCmd";
    }
}
