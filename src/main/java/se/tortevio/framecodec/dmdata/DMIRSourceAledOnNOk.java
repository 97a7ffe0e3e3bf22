/*
 * Frame for ALED_ON_NOK with no payload; one constructor decodes and checks provider bytes, the
 * other builds the frame from the command alone.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;

@EqualsAndHashCode(callSuper = true)
public class DMIRSourceAledOnNOk extends DMIRSourceGenericNoData {

    public DMIRSourceAledOnNOk(IRBytesProvider source) {
        super(source, DMIRCommand.ALED_ON_NOK);
    }

    public DMIRSourceAledOnNOk() {
        super(DMIRCommand.ALED_ON_NOK);
    }
}
