/*
 * Sends a TD_SWITCHENV command with no parameter, using the frame from
 * BasestationFrameSpecification.buildEmptyFrame, and accepts any reply without checks.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsSwitchEnvironmentCmd extends BSCommand {

    public IRBsSwitchEnvironmentCmd(Basestation basestation) {
        super(basestation, BasestationCommand.TD_SWITCHENV, null);
    }

    @Override
    public IRFrame buildFrame() {
        // No payload is built here; the builder's frame is stored in the frame field and then
        // returned.
        byte[] defaultFrame = BasestationFrameSpecification.buildEmptyFrame();
        frame = new IRFrame(this, defaultFrame);

        return frame;
    }

    @Override
    protected void parseResponse(byte[] responseMessage) throws BadResponseException {
    }

    @Override
    public String describe() {
        return "IRBsSwitchEnvironmentCmd";
    }
}
