/*
 * Frame for HW_OK carrying a hardware revision byte, either decoded and checked from provider
 * bytes or built from a given byte.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;

@EqualsAndHashCode(callSuper = true)
public class DMIRSourceHWOK extends DMIRSourceHWBase {

	public DMIRSourceHWOK(IRBytesProvider source) {
		super(source, DMIRCommand.HW_OK);
	}

	public DMIRSourceHWOK(byte hardwareRevision) {
		super(hardwareRevision, DMIRCommand.HW_OK);
	}

}
