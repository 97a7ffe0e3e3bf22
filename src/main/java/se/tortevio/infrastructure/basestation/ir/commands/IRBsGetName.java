/*
 * Asks the basestation for its name parameter with TD_GETPAR and PARAM_BSNAME, and stores the
 * string taken from the response as the basestation entity's description name.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationParams;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsGetName extends BSCommand {

    public IRBsGetName(Basestation basestation) {
        super(basestation, BasestationCommand.TD_GETPAR, BasestationParams.PARAM_BSNAME);
    }

    @Override
    protected void parseResponse(byte[] responseMessage) throws BadResponseException {
        String resString = extractString(responseMessage);
        // The name is overwritten on every reply, even when it is unchanged, and no status byte is
        // checked in this method.
        basestation.setDescriptionName(resString);
    }

    @Override
    public String describe() {
        return "IRBsGetName";
    }

}
