/*
 * Represents the PRE_VERIFY_DM command, which has no fields of its own; DMIRSourceGenericNoData
 * does all framing for this command.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;

@EqualsAndHashCode(callSuper = true)
public class DMIRSourcePreVerifyDM extends DMIRSourceGenericNoData {

    public DMIRSourcePreVerifyDM(final IRBytesProvider irBytesProvider) {
        super(irBytesProvider, DMIRCommand.PRE_VERIFY_DM);
    }

    public DMIRSourcePreVerifyDM() {
        super(DMIRCommand.PRE_VERIFY_DM);
    }
}
