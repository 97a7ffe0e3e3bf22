/*
 * Sends a TD_SETPAR frame for parameter id 14 with the single data byte 60, and ignores the reply.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsSendContinuousTimeOut extends BSCommand {
	
    public IRBsSendContinuousTimeOut(Basestation basestation) {
        super(basestation,BasestationCommand.TD_SETPAR, null);
    }

    @Override
    public IRFrame buildFrame() {
        byte[] payload = new byte[1];
        payload[0] = (byte) 60;
        // The local array named frame hides the field; this.frame below is the IRFrame that is
        // kept and returned.
        byte[] frame = BasestationFrameSpecification.buildTypeThreeFrame((byte) 14,
                                                               payload);
        this.frame = new IRFrame(this, frame);
        return this.frame;
    }

    @Override
    protected void parseResponse(byte[] responseMessage) throws BadResponseException {
    }

    @Override
    public String describe() {
        return "IRBsSendContinuousTimeOut";
    }
}
