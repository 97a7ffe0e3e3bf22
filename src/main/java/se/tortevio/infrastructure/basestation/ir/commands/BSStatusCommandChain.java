/*
 * A chain that starts with IRBsStatusCmd and, when includeSwId is set, adds the software ID and,
 * if transceivers exist, eight transceiver detail commands; it ends with IRBsTrxStatusCmd when
 * transceivers exist. The listener acts only during the startup phase or before transmission has
 * started. isComplete is overridden so the chain stays incomplete in application state.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.jpa.entity.infra.Basestation;

public class BSStatusCommandChain extends BSCommandChain {

    public BSStatusCommandChain(Basestation basestation, boolean includeSwId) {
        super(basestation, new CommandChainListener() {

            @Override
            public void chainDone() {
                if (basestation.getIRTransmissionEngine().isStartupPhase() || !basestation.getIRTransmissionEngine().isStarted()) {

                    // A TRX firmware upgrade takes precedence; transmission starts and IRREADY is
                    // reported only when no upgrade is needed.
                    if (basestation.getIRTransmissionEngine().isTrxUpgradeNeeded()) {
                        basestation.getIRTransmissionEngine().sendInfraCommand(new UpgradeTRXFirmwareChain(basestation));
                    } else {
                        basestation.getIRTransmissionEngine().startTransmission();
                        basestation.getStateListener().update(BasestationState.IRREADY);
                    }

                }
            }
        });
        List<BSCommand> template = new ArrayList<BSCommand>();
        // Read once at construction, so transceivers added later do not change the command list.
        boolean hasTransceivers = !basestation.getIRTransmissionEngine().getTransceivers().isEmpty();
        template.add(new IRBsStatusCmd(basestation));
        if (includeSwId) {
            template.add(new IRBsSwIdCmd(basestation));
            if (hasTransceivers) {
                template.add(new IRBsTrxSwIdCmd(basestation));
                template.add(new IRBsTrxHwStatus(basestation));
                template.add(new IRBsTrxCableDelayCmd(basestation));
                template.add(new IRBsTrxLedChainCmd(basestation));
                template.add(new IRBsTrxThresholdMultiplierCmd(basestation));
                template.add(new IRBsTrxType(basestation));
                template.add(new IRBsTrxThresholdCmd(basestation));
                template.add(new IRBsIQOffsetCmd(basestation));
            }
        }
        // Examples: with transceivers, includeSwId true gives eleven commands and false gives two;
        // with no transceivers, they give two and one.
        if (hasTransceivers) {
            template.add(new IRBsTrxStatusCmd(basestation));
        }
        setCommands(template);
    }

    @Override
    public boolean isComplete() {
        // The first command always goes out, as the callers mark the basestation APPLICATION as
        // soon as the chain is queued. After that, in application state the chain is never
        // complete, and through the base handleResponse chainDone runs after every response.
        if (getCurrentCommand() != null && basestation.getState().isUnderApplicationState()) {
            return false;
        }
        return super.isComplete();
    }

    @Override
    public String getChainName() {
        return "BSStatusCommandChain";
    }

}
