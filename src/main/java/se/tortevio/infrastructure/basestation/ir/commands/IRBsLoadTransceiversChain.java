/*
 * Runs a transceiver type query and a transceiver status query as one chain for a basestation.
 * When the chain finishes, its listener either sends the TRX50 extra commands or starts IR
 * transmission and reports IRREADY.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsLoadTransceiversChain extends BSCommandChain {

    public IRBsLoadTransceiversChain(final Basestation basestation) {
        super(basestation, new CommandChainListener() {
            @Override
            public void chainDone() {
                // Returns early only when allInApplicationState() is false while
                // isLoadingTransceivers() is true; in every other case the listener goes on.
                if (!basestation.getIRTransmissionEngine()
                                .allInApplicationState()
                        && basestation.getIRTransmissionEngine()
                                      .isLoadingTransceivers()) {
                    return;
                }

                // With a TRX50 transceiver this listener neither starts transmission nor reports
                // IRREADY.
                if (basestation.getIRTransmissionEngine()
                               .hasTrx50Transceiver()) {
                    basestation.getIRTransmissionEngine()
                               .sendInfraCommand(new IRBsTRX50ExtraCommands(basestation));
                }
                else {
                    basestation.getIRTransmissionEngine()
                               .startTransmission();
                    basestation.getStateListener()
                               .update(BasestationState.IRREADY);
                }
            }
        });

        // The two commands are stored in the order they are added here.
        List commands = new ArrayList<>();
        commands.add(new IRBsTrxType(basestation));
        commands.add(new IRBsTrxStatusCmd(basestation));
        setCommands(commands);

    }

    @Override
    public String getChainName() {
        return "IRBsLoadTransceiversChain";
    }

}
