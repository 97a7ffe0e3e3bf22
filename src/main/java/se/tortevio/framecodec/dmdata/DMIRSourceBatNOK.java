/*
 * Frame for BAT_NOK with no payload, either decoded and checked from provider bytes or built from
 * the command alone.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;

@EqualsAndHashCode(callSuper = true)
public class DMIRSourceBatNOK extends DMIRSourceGenericNoData {

    public DMIRSourceBatNOK(IRBytesProvider source) {
        super(source, DMIRCommand.BAT_NOK);
    }

    public DMIRSourceBatNOK() {
        super(DMIRCommand.BAT_NOK);
    }
}
