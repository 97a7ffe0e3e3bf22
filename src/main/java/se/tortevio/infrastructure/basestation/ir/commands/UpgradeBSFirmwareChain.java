/*
 * Builds the command list a base station runs for a firmware upgrade and picks the path by station
 * type. For E32 it opens the newest firmware zip and queues a kernel write, a RAM image write and
 * then an environment switch. For E3 it queues memory frame writes parsed from a hex file. If
 * nothing was queued, scan and status queries run instead, preceded by a name query for unknown
 * types. The inner listener boots the station after the chain ends, but only when an upgrade was
 * queued, and close releases the zip package.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.infrastructure.basestation.BasestationProxyImpl;
import se.tortevio.infrastructure.basestationframecommunication.E32FWImageFileFilter;
import se.tortevio.infrastructure.basestationframecommunication.E3FWFileFilter;
import se.tortevio.infrastructure.basestationframecommunication.FindNewFirmwareVersion;
import se.tortevio.infrastructure.basestationframecommunication.FirmwareDistributionPackage;
import se.tortevio.infrastructure.basestationframecommunication.HexFileParser;
import se.tortevio.jpa.entity.infra.Basestation;

public class UpgradeBSFirmwareChain extends BSCommandChain {

	private static final Logger logger = LogManager.getLogger(UpgradeBSFirmwareChain.class);

	private FirmwareDistributionPackage  firmwarePackage; //NOSONAR
	UpgradeCompletionListener completionListener = null; //NOSONAR

	/**
	 * Registered as the chain listener; chainDone reboots only when setUpgraded(true) was called
	 * during construction.
	 */
	class UpgradeCompletionListener implements CommandChainListener {
		private boolean upgraded = false;
		
		@Override
		public void chainDone() {
			if(upgraded) {
				BasestationProxyImpl.getInstance().bootBasestation(basestation);
			}
		}

		public void setUpgraded(boolean upgraded) {
			this.upgraded = upgraded;
		}
	}

	@SuppressWarnings("Duplicates")
	public UpgradeBSFirmwareChain(Basestation bs) {
		super(bs);
		
		completionListener = new UpgradeCompletionListener();
		// The listener is set before commands are built, so the upgraded flag set later in this
		// constructor is already visible to it.
		super.setListener(completionListener);
		List<BSCommand> cmds = new ArrayList<>();
		if (bs.getType().getBsType() == BasestationTypes.E32) {
			FindNewFirmwareVersion fnfw = new FindNewFirmwareVersion(new E32FWImageFileFilter());
			String fwFileName = null;
			// A null software id skips the lookup, leaving fwFileName null and falling through to
			// the fallback queries.
			if (bs.getSoftwareId() != null)
				fwFileName = fnfw.findLatestFirmware(bs.getSoftwareId());
			if (fwFileName != null) {
				bs.getStateListener().update(BasestationState.UPGRADE_FIRMWARE);
				try {
					firmwarePackage = FirmwareDistributionPackage.open(fwFileName);
					// kernal
					cmds.add(new IRBsWriteImageCmd(bs, firmwarePackage, IRBsWriteImageCmd.ImageID.ID_KERNAL));
					// Each image needs a write-image command followed by a send-packet command
					// that streams that image's bytes; the kernel is sent before the RAM image.
					cmds.add(new IRBsSendPacketCmd(bs, firmwarePackage.getKernelImageStream(), IRBsWriteImageCmd.ImageID.ID_KERNAL));
					// ram
					cmds.add(new IRBsWriteImageCmd(bs, firmwarePackage, IRBsWriteImageCmd.ImageID.ID_RAM));
					cmds.add(new IRBsSendPacketCmd(bs, firmwarePackage.getRamImageStream(), IRBsWriteImageCmd.ImageID.ID_RAM));
					// switch to  ram
					cmds.add(new IRBsSwitchEnvironmentCmd(bs));
					
					// Reached only after all five commands were added, so a stream failure leaves
					// the flag false and no boot follows.
					completionListener.setUpgraded(true);
					
				} catch (IOException e) {
					// Commands queued before the failure stay in the list, so the fallback queries
					// below are skipped.
					logger.error("E14261 : BS {}, problem in preparing upgrade frames ",bs.getBasestationAddress(),e);
				}
			}
		} else if (bs.getType().getBsType() == BasestationTypes.E3) {
			FindNewFirmwareVersion fnfw = new FindNewFirmwareVersion(new E3FWFileFilter());
			String fwFileName = fnfw.findLatestFirmware(bs.getSoftwareId());
			if (fwFileName != null) {
				bs.getStateListener().update(BasestationState.UPGRADE_FIRMWARE);
				byte destId = (byte) 17;
				HexFileParser hhf = new HexFileParser(fwFileName, destId);
				cmds.add(new IRBsWriteMemFramesCmd(bs, hhf, new BSWriteMemFrameCmd()));
				
				completionListener.setUpgraded(true);
			}
		}
		// An empty list means no upgrade: unknown types, no newer firmware, or no software id.
		if (cmds.size() == 0) {
			if(bs.getType().getBsType() == BasestationTypes.UNKNOWN) {
				cmds.add(new IRBsGetName(bs));
			}
			cmds.add(new IRBsTrxScanCmd(bs));
			cmds.add(new IRBsStatusCmd(bs));
		}
		super.setCommands(cmds);
	}

	@Override
	public void close() {
		// The base chain is closed first, then the zip package opened above, if one was opened.
		super.close();
		if(firmwarePackage != null) {
			try {
				firmwarePackage.close();
			} catch (IOException ioe) {
				logger.debug("D28391 : error when closing firmware distribution pack",ioe);
			}
		}
	}
}
