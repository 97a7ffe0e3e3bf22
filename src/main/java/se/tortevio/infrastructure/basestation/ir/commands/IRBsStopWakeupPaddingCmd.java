/*
 * Sends the data of a caller-given Frame as a TD_TRIRPL command, and on reply checks that the
 * response matches the sent command. It passes the flag true and 50 remaining attempts to
 * BSCommand, while isRetryable returns the stopPadding value given at construction.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 * Sends the given padding frame to the basestation.
 */
public class IRBsStopWakeupPaddingCmd extends BSCommand {
    private static final Logger logger = LogManager.getLogger(IRBsStopWakeupPaddingCmd.class);
    private Frame frame3;
    /**
     * Set only by the constructor and read only by isRetryable, so retryability is fixed for each
     * instance.
     */
    private boolean stopPadding = false;

    public IRBsStopWakeupPaddingCmd(Basestation basestation, Frame frame3, boolean stopPadding) {
        super(basestation, BasestationCommand.TD_TRIRPL, null, true, 50);
        this.frame3 = frame3;
        this.stopPadding = stopPadding;
    }

    @Override
    public IRFrame buildFrame() {
        // A new IRFrame is created from frame3.getData() on every call rather than reused.
        this.frame = new IRFrame(this, frame3.getData());
        return frame;
    }

    @Override
    protected void parseResponse(byte[] responseMessage) throws BadResponseException {
        // A mismatch is logged and thrown as BadResponseException; a match leaves nothing else to
        // do.
        if (!matchesCommand(responseMessage)) {
            logger.error("E80186 : " + basestation.getAddress() + " frame TRX Frame Type is wrong. Sent " + describe() + " Recived "
                    + getStatusCode(responseMessage) + ", expected " + BasestationCommand.TD_TRXLOCCMD.getCode());
            throw new BadResponseException(
                                           basestation.getAddress() + " frame TRX Frame Type is wrong. Sent " + describe() + "Recived "
                                                   + getStatusCode(responseMessage));
        }
    }

    @Override
    public String describe() {
        return "IRBsStopWakeupPaddingCmd";
    }

    @Override
    public boolean isRetryable() {
        return stopPadding;
    }
}
