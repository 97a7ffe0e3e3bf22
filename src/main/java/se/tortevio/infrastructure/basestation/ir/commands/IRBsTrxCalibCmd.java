/*
 * Sends one set-parameter command that starts calibration for a transceiver group, and checks only
 * that the reply matches the command. The group appears only in the log message. The frame itself
 * carries address 0xFF with a fixed payload and parameter, and the command always reports itself
 * as retryable.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.plframetransmission.TrxGroup;

public class IRBsTrxCalibCmd extends BSCommand {
    private static final Logger logger = LogManager.getLogger(IRBsTrxCalibCmd.class);
    private TrxGroup group;

    /**
     * Fixed one-byte payload sent with the calibration parameter in every frame this command
     * builds.
     */
    private byte[] payload = new byte[]{6};

    private byte calibrationParam = 13;

    IRBsTrxCalibCmd(Basestation basestation, TrxGroup group) {
        super(basestation, BasestationCommand.TD_SETTRXPAR, null, true, 200);
        this.group = group;
    }

    @Override
    public boolean isRetryable() {
        return true;
    }

    @Override
    public IRFrame buildFrame() {
        logger.debug("A52188 : Calibration started in trx group {}",group.toKeyString());
        // Stores the frame in the inherited frame field as well as returning it.
        frame = new IRFrame(this, BasestationFrameSpecification.buildSetTrxParFrame((byte) 0xFF, payload, calibrationParam));
        return frame;
    }

    @Override
    protected void parseResponse(byte[] response) throws BadResponseException {
        // A mismatched reply is logged and raised as BadResponseException. A matching reply
        // changes no state.
        if (!matchesCommand(response)) {
            logger.error("E80193 : " + basestation.getAddress() + " frame TRX Frame Type is wrong. Sent "
                    + describe() + " Recived " + getStatusCode(response) + ", expected "
                    + BasestationCommand.TD_TRXLOCCMD.getCode());
            throw new BadResponseException(basestation.getAddress() + " frame TRX Frame Type is wrong. Sent " + describe()
                    + "Recived " + getStatusCode(response));
        }
    }

    @Override
    public String describe() {
        return "IRBsTrxCalibCmd";
    }

}
