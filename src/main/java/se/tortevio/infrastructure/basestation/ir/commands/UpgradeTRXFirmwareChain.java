/*
 * Builds a transceiver firmware upgrade chain whose completion callback clears the engine's
 * upgrade-in-progress flag and sends a TRX boot chain. The newest TRX50 firmware is compared with
 * the engine's TRX software id. When it is newer, hex memory writes, two reboot commands with
 * argument 5000 and a real hardware id request are queued. A software id query is always appended,
 * so the list is never empty.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.infrastructure.basestationframecommunication.FindNewFirmwareVersion;
import se.tortevio.infrastructure.basestationframecommunication.HexFileParser;
import se.tortevio.infrastructure.basestationframecommunication.TRX50FWFileFilter;
import se.tortevio.jpa.entity.infra.Basestation;

public class UpgradeTRXFirmwareChain extends BSCommandChain {

	/**
	 * Passed to HexFileParser as the record type override, so every parsed record carries this
	 * type.
	 */
	final byte hardwareId = (byte) 16;

	@SuppressWarnings("Duplicates")
	public UpgradeTRXFirmwareChain(Basestation basestation) {
		super(basestation,()->{
			basestation.getIRTransmissionEngine().setUpgradeInProgress(false);
			basestation.getIRTransmissionEngine().sendInfraCommand(new BsBootTRXCommandChain(basestation,false));
		});

		List<BSCommand> cmds = new ArrayList<>();
		// Set unconditionally, even when no newer firmware file is found.
		basestation.getStateListener().update(BasestationState.UPGRADE_FIRMWARE);

		FindNewFirmwareVersion fnfw = new FindNewFirmwareVersion(new TRX50FWFileFilter());
		String fwFileName = fnfw.findLatestFirmware(basestation.getIRTransmissionEngine().getTrx50SoftwareId());
		if (fwFileName != null) {
			HexFileParser hhf = new HexFileParser(fwFileName, hardwareId);
			cmds.add(new IRBsWriteMemFramesCmd(basestation, hhf, new TRXWriteMemFramesCmd()));
			cmds.add(new IRBsRebootTrxCmd(basestation,5000));
			//Reboot after upgrade and request real hwId
			cmds.add(new IRBsRebootTrxCmd(basestation,5000));
			cmds.add(new IRBsTrxGetRealHwIdCmd(basestation));
		}
		cmds.add(new IRBsTrxSwIdCmd(basestation));
		super.setCommands(cmds);
	}
}
