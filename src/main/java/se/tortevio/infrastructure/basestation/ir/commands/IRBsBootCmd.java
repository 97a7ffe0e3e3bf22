/*
 * A TD_GO command that sends the default frame with a payload from the caller, which may be null.
 * It accepts a response only if byte 4 equals the command code.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsBootCmd extends BSCommand {
    private byte[] payload = null;

    public IRBsBootCmd(Basestation basestation, byte[] payload, int delayMs) {
        // Enabled, so generateFrame waits for the response; a delayMs of 0 or less skips the
        // post-command delay.
        super(basestation, BasestationCommand.TD_GO, null, true, delayMs);
        this.payload = payload;
    }

    @Override
    public void parseResponse(byte[] response) throws BadResponseException {
        byte respCmd = response[4];
        if (respCmd != command.getCode()) {
            throw new BadResponseException("Expected command " + command.getCode() + " in response, got: " + respCmd);
        }
    }

    @Override
    public IRFrame buildFrame() {
        
        // Stored in the inherited frame field so that handleResponse and generateFrame work on
        // this frame.
        frame = new IRFrame(this, BasestationFrameSpecification.buildDefaultFrame(payload));

        return frame;
    }

    @Override
    public String describe() {
        return IRBsBootCmd.class.getSimpleName();
    }
}
