/*
 * Sends a TD_SETPAR frame for parameter id 17 with one zero data byte. After the frame is
 * generated, generateFrame reopens the basestation's IR transmission engine and queues a
 * BsBootScanCommandChain on it. Its attempt value comes from the basestation type's reboot time.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.BsConnectionException;
import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsResetBsCmd extends BSCommand {
    private static final Logger logger = LogManager.getLogger(IRBsResetBsCmd.class);

    public IRBsResetBsCmd(Basestation basestation) {
        // Needs a type whose getRebootTime() is non-null, since intValue() is called on it; the
        // value is passed together with the flag false.
        super(basestation, BasestationCommand.TD_SETPAR, null, false, basestation.getType()
                                                                                  .getRebootTime()
                                                                                  .intValue());
    }

    @Override
    public IRFrame buildFrame() {
        byte par_id = 17;
        byte[] empty = new byte[1];
        // new byte[1] starts as a single zero byte, which is the only data sent with parameter 17.
        byte[] payload = BasestationFrameSpecification.buildTypeThreeFrame(par_id, empty);

        frame = new IRFrame(this, payload);

        return frame;
    }

    @Override
    protected void parseResponse(byte[] responseMessage) throws BadResponseException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String describe() {
        return "IRBsResetBsCmd";
    }

    /**
     * Declared final, so subclasses cannot drop the reconnect and boot scan that follow frame
     * generation.
     */
    @Override
    public final void generateFrame() throws FrameGenerationFailure, InfrastructureFailure {
        // The frame is generated before open() is called. If open() throws BsConnectionException,
        // the exception is logged and rethrown as InfrastructureFailure, and no boot scan chain is
        // queued.
        super.generateFrame();
        try {
            basestation.getIRTransmissionEngine()
                       .open();
        } catch (BsConnectionException bce) {
            logger.error("E90087 : problem in reconnect to the basestation {} after restart: {}",
                         basestation.getBasestationAddress(),
                         bce.getMessage());
            throw new InfrastructureFailure("problem in reconnecting", bce);
        }

        BsBootScanCommandChain resetChain = new BsBootScanCommandChain(basestation);
        basestation.getIRTransmissionEngine()
                   .sendInfraCommand(resetChain);
    }

}
