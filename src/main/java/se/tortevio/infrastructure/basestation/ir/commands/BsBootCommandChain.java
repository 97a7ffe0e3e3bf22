/*
 * A chain with no listener that reads the hardware and software IDs, sends IRBsBootCmd with no
 * payload and zero delay, runs the transceiver boot commands inline, and then reads status and
 * sends IRBsSetParCmd with 0x01 and defaultPayload.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.jpa.entity.infra.Basestation;

public class BsBootCommandChain extends BSCommandChain {

    public BsBootCommandChain(Basestation basestation) {
        super(basestation);
        List<BSCommand> template = new ArrayList<BSCommand>();
        
        template.add(new IRBsHwIdCmd(basestation));
        template.add(new IRBsSwIdCmd(basestation));
        template.add(new IRBsBootCmd(basestation, null, 0));
        // Only the command list is taken; the listener of the BsBootTRXCommandChain built here is
        // never attached to this chain.
        template.addAll(new BsBootTRXCommandChain(basestation, false).getCommands());
        template.add(new IRBsStatusCmd(basestation));
        template.add(new IRBsSetParCmd(basestation, (byte) 0x01, defaultPayload));
        setCommands(template);
    }

    @Override
    public String getChainName() {
        return "BsBootCommandChain";
    }
}
