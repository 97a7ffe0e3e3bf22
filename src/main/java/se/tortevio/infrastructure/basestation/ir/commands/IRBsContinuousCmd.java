/*
 * A TD_TRIRPL command whose frame is built once in the constructor from a caller-supplied payload
 * and returned unchanged by every buildFrame call. Responses are not inspected, and isComplete
 * always returns false.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsContinuousCmd extends BSCommand {

    public IRBsContinuousCmd(Basestation basestation, byte[] payload, int delayMs) {
        super(basestation, BasestationCommand.TD_TRIRPL, null, true, delayMs);
        // Built here rather than in buildFrame, so every buildFrame call returns this same IRFrame
        // object.
        frame = new IRFrame(this, payload);
    }

    @Override
    public boolean isRetryable() {
        return true;
    }

    @Override
    public IRFrame buildFrame() {
        return getIRFrame();
    }

    @Override
    protected void parseResponse(byte[] response) throws BadResponseException {
    }

    @Override
    public String describe() {
        return IRBsContinuousCmd.class.getSimpleName();
    }

    @Override
    public boolean isComplete() {
        return false;
    }
}
