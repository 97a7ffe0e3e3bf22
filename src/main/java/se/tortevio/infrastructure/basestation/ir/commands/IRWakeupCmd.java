/*
 * Turns a list of frames into a command chain, with one command per frame in list order.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 * Command chain that sends out a list of frames.
 * 
 */
public class IRWakeupCmd extends BSCommandChain {

	public IRWakeupCmd(Basestation base, List<Frame> frames, CommandChainListener completeStateListener) {
		super(base, completeStateListener);
		
		List<BSCommand> commandList = new ArrayList<BSCommand>();

		for (Frame frame : frames) {
			// Finished frames become IRBsContinuousCmd, with their transmit time cast to int,
			// which truncates values beyond the int range. All other frames become
			// IRBsSingleFrameCmd.
			if (frame.getFinished()) {
				commandList.add(new IRBsContinuousCmd(base, frame.getData(),(int)frame.getTransmitTime()));
			} else {
				commandList.add(new IRBsSingleFrameCmd(base, frame.getData()));
			}
		}		

		this.setCommands(commandList);
	}
}
