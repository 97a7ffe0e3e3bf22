package se.tortevio.infrastructure.basestation.ir.commands;

import static org.junit.Assert.assertThrows;

import org.junit.After;
import org.junit.Test;

import se.tortevio.infrastructure.basestation.ir.BasestationCommand;

public class BSCommandTest {

	@After
	public void clearInterrupt() {
		Thread.interrupted();
	}

	/**
	 * An interrupt that comes before the lock is taken is logged by the response handlers and ends
	 * a frame wait as a FrameGenerationFailure, without unlocking a lock that is not held.
	 */
	@Test
	public void anInterruptBeforeTheLockIsTakenUnlocksNothing() throws Exception {
		BSCommand command = new BSCommand(null, BasestationCommand.TD_GO, null) {
			@Override
			protected void parseResponse(byte[] response) {
			}

			@Override
			public String describe() {
				return "test";
			}
		};

		Thread.currentThread().interrupt();
		command.handleResponse(new byte[0]);
		Thread.currentThread().interrupt();
		assertThrows(FrameGenerationFailure.class, command::generateFrame);

		IRTransmissionCmd transmission = new IRTransmissionCmd(new byte[8], true);
		Thread.currentThread().interrupt();
		transmission.handleResponse(new byte[0]);
		Thread.currentThread().interrupt();
		assertThrows(FrameGenerationFailure.class, transmission::generateFrame);
	}
}
