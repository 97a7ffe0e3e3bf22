/*
 * A chain that reads the hardware ID and then the software ID, with a listener that queues an
 * UpgradeBSFirmwareChain for the same basestation each time BSCommandChain.handleResponse invokes
 * chainDone.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.jpa.entity.infra.Basestation;

public class BSInitStatusCommandChain extends BSCommandChain {

    public BSInitStatusCommandChain(Basestation basestation) {
        super(basestation, new CommandChainListener() {

            @Override
            public void chainDone() {
                basestation.getIRTransmissionEngine().sendInfraCommand(new UpgradeBSFirmwareChain(basestation));
            }
        });
        
        List<BSCommand> template = new ArrayList<BSCommand>();
        template.add(new IRBsHwIdCmd(basestation));
        template.add(new IRBsSwIdCmd(basestation));
        
        setCommands(template);
    }

    @Override
    public String getChainName() {
        return "BSInitStatusCommandChain";
    }

}
