/*
 * Sends a transceiver command through the basestation. buildFrame wraps a transceiver command with
 * id 13 and one data byte of 7 into a TD_TRXLOCCMD frame, and parseResponse only checks that the
 * reply matches the sent command. No basestation parameter is used.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.infrastructure.basestation.ir.TransceiverFrameSpecification;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsRebootTrxCmd extends BSCommand {
    private static final Logger logger = LogManager.getLogger(IRBsRebootTrxCmd.class);

    /**
     * Uses the three-argument BSCommand constructor; the form below also passes the flag true and
     * a remaining-attempts count.
     */
    public IRBsRebootTrxCmd(Basestation basestation) {
        super(basestation, BasestationCommand.TD_TRXLOCCMD, null);
    }

    public IRBsRebootTrxCmd(Basestation basestation, int remainingAttemps) {
        super(basestation, BasestationCommand.TD_TRXLOCCMD, null, true, remainingAttemps);
    }

    @Override
    public IRFrame buildFrame() {
        byte trxcmdId = 13;
        byte[] emptyPayload = new byte[1];
        emptyPayload[0] = 7;

        // The inner transceiver frame is built first and is then wrapped by buildTrxLocFrame
        // together with a byte of -1.
        byte[] payload = TransceiverFrameSpecification.buildCommandFrame(trxcmdId, emptyPayload);

        // The wrapped frame is kept in frame and also returned.
        frame = new IRFrame(this, BasestationFrameSpecification.buildTrxLocFrame(payload, (byte) -1));

        return frame;
    }

    @Override
    protected void parseResponse(byte[] responseMessage) throws BadResponseException {

        // A mismatch is logged with the expected TD_TRXLOCCMD code and thrown as
        // BadResponseException; a match changes no state.
        if (!matchesCommand(responseMessage)) {
            logger.error("E80169 : " + basestation.getAddress() + " frame TRX Frame Type is wrong. Sent " + describe() + " Recived "
                    + getStatusCode(responseMessage) + ", expected " + BasestationCommand.TD_TRXLOCCMD.getCode());
            throw new BadResponseException(
                                           basestation.getAddress() + " frame TRX Frame Type is wrong. Sent " + describe() + "Recived "
                                                   + getStatusCode(responseMessage));
        }

    }

    @Override
    public String describe() {
        return "IRBsRebootTrxCmd";
    }

}
