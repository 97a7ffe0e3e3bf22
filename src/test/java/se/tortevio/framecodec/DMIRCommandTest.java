package se.tortevio.framecodec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import se.tortevio.framecodec.dmdata.DMIRSourceHWOK;

public class DMIRCommandTest {

	/**
	 * A received frame is parsed by its first byte, so every command is found again from its own
	 * code, and a hardware check answer comes back as that answer.
	 */
	@Test
	public void everyCommandIsParsedFromItsOwnCode() {
		for (DMIRCommand command : DMIRCommand.values()) {
			if (command != DMIRCommand.NOT_A_DM_IR_COMMAND) {
				assertEquals(command, DMIRCommand.fromCode(command.getCode()));
			}
		}
		assertTrue(DMFrameCodec.parse(DMFrameCodec.serialize(new DMIRSourceHWOK((byte) 3))) instanceof DMIRSourceHWOK);
	}
}
