/*
 * Frame for FW_NOK carrying a firmware version, either decoded and checked from provider bytes or
 * built from a given version number.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;

@EqualsAndHashCode(callSuper = true)
public class DMIRSourceFWNOK extends DMIRSourceFWBase {

	public DMIRSourceFWNOK(IRBytesProvider source) {
		super(source, DMIRCommand.FW_NOK);
	}

	public DMIRSourceFWNOK(int firmwareVersion) {
		super(firmwareVersion, DMIRCommand.FW_NOK);
	}

}
