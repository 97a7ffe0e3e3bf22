/*
 * Frame for FW_OK carrying a firmware version, either decoded and checked from provider bytes or
 * built from a given version number.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;

@EqualsAndHashCode(callSuper = true)
public class DMIRSourceFWOK extends DMIRSourceFWBase {

	public DMIRSourceFWOK(IRBytesProvider source) {
		super(source, DMIRCommand.FW_OK);
	}

	public DMIRSourceFWOK(int firmwareVersion) {
		super(firmwareVersion, DMIRCommand.FW_OK);
	}

}
