/*
 * A single-command chain that runs IRBsTrxScanCmd; its listener queues a BsBootCommandChain for
 * the same basestation whenever chainDone is invoked.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.jpa.entity.infra.Basestation;

public class BsBootScanCommandChain extends BSCommandChain {

    public BsBootScanCommandChain(Basestation basestation) {
        super(basestation, () -> {
            basestation.getIRTransmissionEngine().sendInfraCommand(new BsBootCommandChain(basestation));
        });
        List<BSCommand> template = new ArrayList<BSCommand>();

        template.add(new IRBsTrxScanCmd(basestation));

        setCommands(template);
    }

    @Override
    public String getChainName() {
        return "BsBootScanCommandChain";
    }
}
