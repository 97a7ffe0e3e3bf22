/*
 * Frame for HW_NOK carrying a hardware revision byte, either decoded and checked from provider
 * bytes or built from a given byte.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;

@EqualsAndHashCode(callSuper = true)
public class DMIRSourceHWNOK extends DMIRSourceHWBase {

	public DMIRSourceHWNOK(IRBytesProvider source) {
		super(source, DMIRCommand.HW_NOK);
	}

	public DMIRSourceHWNOK(byte hardwareRevision) {
		super(hardwareRevision, DMIRCommand.HW_NOK);
	}

}
