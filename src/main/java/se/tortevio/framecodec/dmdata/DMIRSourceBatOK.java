/*
 * Frame for BAT_OK with no payload, decoded and checked from provider bytes or built from the
 * command alone.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;

@EqualsAndHashCode(callSuper = true)
public class DMIRSourceBatOK extends DMIRSourceGenericNoData {

	public DMIRSourceBatOK(IRBytesProvider source) {
		super(source, DMIRCommand.BAT_OK);
	}

	public DMIRSourceBatOK() {
		super(DMIRCommand.BAT_OK);
	}
}
