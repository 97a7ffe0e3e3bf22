/*
 * A chain that reboots the transceivers, adds the firmware-loading commands built from the
 * TRXC3.HEX file when the engine reports the TRX firmware as not loaded, and ends with
 * IRBsTrxGoCmd. doCommit picks the listener's action: true queues IRBsLoadTransceiversChain, false
 * starts transmission and reports IRREADY.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.infrastructure.basestationframecommunication.HexFileParser;
import se.tortevio.jpa.entity.infra.Basestation;

public class BsBootTRXCommandChain extends BSCommandChain {
    private static final String TRX_HEX_FILE_PATH = R3ServerFileUtil.R3Folder.HEXFILES.getAbsolutePath() + File.separator + "TRXC3.HEX";

    public BsBootTRXCommandChain(Basestation basestation, boolean doCommit) {
        super(basestation, () -> {
            if (doCommit) {
                basestation.getIRTransmissionEngine().sendInfraCommand(new IRBsLoadTransceiversChain(basestation));
            } else {
                basestation.getIRTransmissionEngine().startTransmission();
                basestation.getStateListener().update(BasestationState.IRREADY);
            }
        });
        List<BSCommand> template = new ArrayList<BSCommand>();

        // The reboot time in milliseconds: 5000 by default and 500 for nTRX basestations.
        int time = 5 * 1000;
        if (basestation.getType().getBsType() == BasestationTypes.nTRX) {
            time = 500;
        }
        template.add(new IRBsRebootTrxCmd(basestation, time));
        // When the firmware is already loaded, all three loading commands are skipped and the list
        // holds only the reboot and go commands.
        if (!basestation.getIRTransmissionEngine().isTrxFirmwareLoaded()) {
            template.add(new IRBsSendContinuousTimeOut(basestation));
            template.add(new IRBsTrxFillMemory(basestation));
            // The path is fixed at class load from the HEXFILES folder, and the parser is created
            // here at construction, before any command is sent.
            HexFileParser parser = new HexFileParser(TRX_HEX_FILE_PATH);
            template.add(new IRBsWriteMemFramesCmd(basestation, parser, new TRXWriteMemFramesCmd()));
        }
        template.add(new IRBsTrxGoCmd(basestation));

        setCommands(template);
    }

    @Override
    public String getChainName() {
        return "BsBootTRXCommandChain";
    }
}
