/*
 * Reads the basestation's operational state with TD_GETPAR_STATUS and starts the next startup step
 * from it. State 0 marks the basestation BOOTING and queues a boot scan chain. State 1, when the
 * current state is under application state, marks it APPLICATION and then reports IRREADY, boots
 * it through BasestationProxyImpl, or queues a transceiver load chain. Other values throw
 * BadResponseException.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.infrastructure.basestation.BasestationProxyImpl;
import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationParams;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsStatusCmd extends BSCommand {
    private static final Logger logger = LogManager.getLogger(IRBsStatusCmd.class);

    public IRBsStatusCmd(Basestation basestation) {
        super(basestation, BasestationCommand.TD_GETPAR_STATUS, BasestationParams.PARAM_OPERSTATE);
    }

    @Override
    protected void parseResponse(byte[] responseMessage) throws BadResponseException {

        // Both bytes are read before the status check, so a reply under 10 bytes throws
        // ArrayIndexOutOfBoundsException instead of BadResponseException.
        byte status = responseMessage[4];
        byte opState = responseMessage[9];

        if (status != 4)
            throw new BadResponseException("Expected command 4 in response, got: " + status);

        /*
         * Status:
         * 0 - Booting, 1 - Application
         */
        switch (opState) {
            case 0:
                basestation.getStateListener()
                           .update(BasestationState.BOOTING);
                basestation.getIRTransmissionEngine()
                           .sendInfraCommand(new BsBootScanCommandChain(basestation));
                break;

            case 1:
                // If the current state is not under application state, state 1 leaves everything
                // unchanged.
                if (basestation.getState()
                               .isUnderApplicationState()) {
                    basestation.getStateListener()
                               .update(BasestationState.APPLICATION);
                    if (basestation.getIRTransmissionEngine()
                                   .getTransceivers()
                                   .isEmpty()) {
                        // With no transceivers, the boot flag decides. If it is set, IRREADY is
                        // reported at once. If not, the proxy boots the basestation and the flag
                        // is set afterwards, so a later reply of 1 with still no transceivers
                        // reports IRREADY.
                        if (basestation.getIRTransmissionEngine()
                                       .getBootState()
                                       .isBooted())
                            basestation.getStateListener()
                                       .update(BasestationState.IRREADY);
                        else {
                            BasestationProxyImpl.getInstance()
                                                .bootBasestation(basestation);
                            basestation.getIRTransmissionEngine()
                                       .getBootState()
                                       .setBooted();
                        }
                    }
                    else {
                        // Otherwise loading continues in IRBsLoadTransceiversChain, whose
                        // listener, not this method, starts transmission or sends the TRX50
                        // commands.
                        basestation.getIRTransmissionEngine()
                                   .sendInfraCommand(new IRBsLoadTransceiversChain(basestation));
                    }
                }
                break;

            default:
                throw new BadResponseException("Unexpected state, expected 0 or 1 received: " + opState);
        }

    }

    @Override
    public String describe() {
        return "IRBsStatusCmd";
    }

}
