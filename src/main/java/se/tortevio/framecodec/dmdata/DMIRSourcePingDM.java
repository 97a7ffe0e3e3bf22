/*
 * Represents the PING_DM command, which carries no fields; building and parsing are left to
 * DMIRSourceGenericNoData with this command.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;

@EqualsAndHashCode(callSuper = true)
public class DMIRSourcePingDM extends DMIRSourceGenericNoData {

    public DMIRSourcePingDM(final IRBytesProvider irBytesProvider) {
        super(irBytesProvider, DMIRCommand.PING_DM);
    }

    public DMIRSourcePingDM() {
        super(DMIRCommand.PING_DM);
    }
}
