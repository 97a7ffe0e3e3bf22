/*
 * Builds a fixed sequence of commands for one TrxGroup and its basestation. The sequence is a
 * parameter block from calibrationParams, an IRBsTrxCalibCmd for the group, a continuous
 * calibration tag frame with the value 10000, a stop-ping frame for IRBsStopWakeupPaddingCmd, and
 * then a second parameter block whose byte 18 depends on the subcell count. Construction also sets
 * the basestation's frame separation time right away, before any command is sent. The two
 * factories decide whether completion records the calibration time.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.CalibrationManager;
import se.tortevio.infrastructure.basestation.ir.TagId;
import se.tortevio.plframetransmission.CalibrationServiceInternal;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.wakeup.WakeUpFrameGenerator;

public class IRCalibrationCommandChain extends BSCommandChain {

	private static final Logger logger = LogManager.getLogger(IRCalibrationCommandChain.class);

	/**
	 * Parameter block sent by the first IRBsSetParCmd, with parameter number 0x01, ahead of the
	 * calibration commands.
	 */
	private byte[] calibrationParams = new byte[] { 0, 5,
			3,
			0x3F,
			(byte)0xB2, (byte)0x65, (byte)0x8B,
			0x18,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x4D, 0x62,
			0x24, 0x33, 0x5B, 0x71, 0x5B, 0x00, 0x00, 0x00,
			0x19, 0x1E, 0x41, 0x69, 0x46, 0x23, 0x3C, 0x64,
			0x4B, 0x2D, 0x32, 0x5A, 0x55, 0x28, 0x37, 0x5F,
			0x50, 0x3A, 0x42, 0x42, 0x53, 0x00, 0x00, 0x00,
			0x00, 0x00 };

	/**
	 * The completion listener logs the group and records its calibration time through the
	 * CalibrationServiceInternal bean. The bean is looked up when the listener runs, not when the
	 * chain is built.
	 */
	public static IRCalibrationCommandChain forCalibration(TrxGroup group) {
		return new IRCalibrationCommandChain(group, () -> {
			logger.debug("L52189 : Calibration completed in trx group "+group.toKeyString());
			PricerApplicationContextHolder.getBean(CalibrationServiceInternal.class).recordCalibrationTime(group); 
		});
	}
	
	
	/**
	 * No listener is given, so this chain does not record a calibration time.
	 */
	public static IRCalibrationCommandChain createSilent(TrxGroup group) {
		return new IRCalibrationCommandChain(group, null);
	}

	private IRCalibrationCommandChain(TrxGroup group, CommandChainListener completeStateListener) {
		super(group.getBasestation(), completeStateListener);
		this.initCommands(group);
	}

	/**
	 * defaultPayload is copied first, so the change to byte 18 below does not alter defaultPayload
	 * itself.
	 */
	private void initCommands(TrxGroup group) {
		// make a copy of the default payload byte array
		byte[] payloadData = Arrays.copyOf(defaultPayload, defaultPayload.length);

		List<BSCommand> commandList = new ArrayList<BSCommand>();

		commandList.add(new IRBsSetParCmd(basestation, (byte) 0x01, calibrationParams));

		commandList.add(new IRBsTrxCalibCmd(basestation, group));

		byte[] calibrationPayload = CalibrationManager.getCalibrationFrame();
		byte[] calibrationFrame = BasestationFrameSpecification.buildTagFrame(calibrationPayload, TagId.START_CONTINUOUS_FRAME, (byte) 0);
		commandList.add(new IRBsContinuousCmd(basestation, calibrationFrame,
				10000));

		commandList.add(new IRBsStopWakeupPaddingCmd(basestation, WakeUpFrameGenerator.getStopPingFrame(), true));

		// With more than 25 subcells the factor becomes 0x69 and is written into byte 18 of the
		// copy. Otherwise the copy keeps its default byte 18. For example, 26 subcells gives 0x69
		// and 25 gives 0x5B.
		int frameTimeFactor = 0x5B;
		if(basestation.getIRTransmissionEngine().getSubcells().size()>25) {
			frameTimeFactor = 0x69;
			payloadData[18] = (byte) frameTimeFactor;
		}

		commandList.add(new IRBsSetParCmd(basestation, (byte) 0x01, payloadData));
		// E3 basestations get a fixed 13125. Others get factor * 128 + 1477, so 0x5B (91) gives
		// 11648 + 1477 = 13125 and 0x69 (105) gives 13440 + 1477 = 14917.
		if (group.getBasestation().getType().getBsType() == BasestationTypes.E3){
			group.getBasestation().setFrameSeparationTime(13125);
		}else {
			group.getBasestation().setFrameSeparationTime(frameTimeFactor * 128 + 1477);
		}
		setCommands(commandList);
	}

}
