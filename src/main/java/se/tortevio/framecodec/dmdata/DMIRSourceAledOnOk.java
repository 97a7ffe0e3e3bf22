/*
 * Frame for ALED_ON_OK with no payload, either decoded and checked from provider bytes or built
 * from the command alone.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;

@EqualsAndHashCode(callSuper = true)
public class DMIRSourceAledOnOk extends DMIRSourceGenericNoData {

	public DMIRSourceAledOnOk(IRBytesProvider source) {
		super(source, DMIRCommand.ALED_ON_OK);
	}

	public DMIRSourceAledOnOk() {
		super(DMIRCommand.ALED_ON_OK);
	}
}
