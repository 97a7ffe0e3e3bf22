/*
 * Builds the extra command sequence for a basestation's TRX50 transceivers. Reading the hardware
 * ID, reading the name and disabling C3 mode come first, followed by calibration commands for
 * every assigned transceiver. Assigned transceivers are split into groups of up to twelve. Each
 * group has its calibration time recorded through the calibration service while the chain is being
 * built, then adds a TX mask, an RX mask and the commands of a silent calibration chain. The
 * action passed to the superclass starts IR transmission and reports the IRREADY state to the
 * basestation's state listener.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.plframetransmission.CalibrationServiceInternal;
import se.tortevio.plframetransmission.TrxGroup;

public class IRBsTRX50ExtraCommands extends BSCommandChain {

    public IRBsTRX50ExtraCommands(Basestation basestation) {
        super(basestation, () -> {
            basestation.getIRTransmissionEngine().startTransmission();
            basestation.getStateListener().update(BasestationState.IRREADY);
        });
        final List<BSCommand> commands = new ArrayList<>();
        commands.add(new IRBsTrxGetRealHwIdCmd(basestation));
        commands.add(new IRBsTrxGetName(basestation));
        commands.add(new IRBsTrxDisableC3Mode(basestation));
        commands.addAll(createTrxGroupCommands(basestation));
        this.setCommands(commands);
    }

    private List<BSCommand> createTrxGroupCommands(Basestation basestation) {
        // Transceivers are calibrated in groups of at most this many
        final int COMMANDS_PER_GROUP = 12;
        final List<BSCommand> commands = new ArrayList<>();
        final Set<Transceiver> transceivers = basestation.getIRTransmissionEngine().getAssignedTransceivers();
        final Set<TransceiverAddress> trxAddresses = new HashSet<>();
        int groupCounter = 0;
        // Groups follow the iteration order of the assigned set. With 25 transceivers the counter
        // reaches 12 twice, giving two groups of 12, and the last transceiver is left for the tail
        // check below.
        for (Transceiver transceiver : transceivers) {
            groupCounter++;
            trxAddresses.add(new TransceiverAddress(transceiver.getTransceiverAddress().getPortNo(),
                    transceiver.getTransceiverAddress().getCableIndex()));
            if (groupCounter == COMMANDS_PER_GROUP) {
                groupCounter = 0;
                TrxGroup trxGroup = new TrxGroup(basestation, trxAddresses);
                PricerApplicationContextHolder.getBean(CalibrationServiceInternal.class).recordCalibrationTime(trxGroup);
                commands.addAll(createCalibrationCommands(trxGroup, basestation));
                trxAddresses.clear();
            }
        }
        // Adds the partial last group. When the count is an exact multiple of twelve, or there are
        // no transceivers, the set is already empty here and nothing is added.
        if (!trxAddresses.isEmpty()){
            TrxGroup trxGroup = new TrxGroup(basestation, trxAddresses);
            PricerApplicationContextHolder.getBean(CalibrationServiceInternal.class).recordCalibrationTime(trxGroup);
            commands.addAll(createCalibrationCommands(trxGroup, basestation));
        }
        return commands;
    }

    private List<BSCommand> createCalibrationCommands(TrxGroup trxGroup, Basestation basestation) {
        List<BSCommand> commands = new ArrayList<>();
        // The transmit and receive mask commands carry the same group bitmask and come before that
        // group's calibration commands.
        commands.add(new IRTxMaskCmd(basestation, trxGroup.toBitmask()));
        commands.add(new IRRxMaskCmd(basestation, trxGroup.toBitmask()));
        commands.addAll(IRCalibrationCommandChain.createSilent(trxGroup).getCommands());
        return commands;
    }

    @Override
    public String getChainName() {
        return "IRBsTRX50ExtraCommands";
    }
}
