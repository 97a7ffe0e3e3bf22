/*
 * Wraps a ready-made frame in a TD_TRIRPL command. buildFrame returns getIRFrame() instead of
 * building anything new.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsSingleFrameCmd extends BSCommand {

    public IRBsSingleFrameCmd(Basestation bs, byte[] frame) {
        super(bs, BasestationCommand.TD_TRIRPL, null);
        // The frame is created here, so it exists before any buildFrame call.
        this.frame = new IRFrame(this, frame);
    }

    @Override
    public IRFrame buildFrame() {
        return getIRFrame();
    }

    @Override
    protected void parseResponse(byte[] responseMessage) throws BadResponseException {
    }

    @Override
    public String describe() {
        return "IRBsSingleFrameCmd";
    }

    @Override
    public boolean isComplete() {
        // Always reports false, and the reply is accepted without any check.
        return false;
    }

}
