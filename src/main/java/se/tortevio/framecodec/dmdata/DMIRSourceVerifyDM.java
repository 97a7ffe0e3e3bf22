/*
 * Ties DMIRCommand.VERIFY_DM to the no-data source parent; one constructor also hands an
 * IRBytesProvider to the parent, the other passes the command alone.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;

@EqualsAndHashCode(callSuper = true)
public class DMIRSourceVerifyDM extends DMIRSourceGenericNoData {

    public DMIRSourceVerifyDM(IRBytesProvider irBytesProvider) {
        super(irBytesProvider, DMIRCommand.VERIFY_DM);
    }

    public DMIRSourceVerifyDM() {
        super(DMIRCommand.VERIFY_DM);
    }
}
