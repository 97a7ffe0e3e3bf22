/*
 * Requests the basestation software id with TD_GETPAR and PARAM_SWID. It rejects a reply whose
 * byte 4 is not the sent command code, and stores the trimmed 32-byte id field on the entity.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationParams;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsSwIdCmd extends BSCommand {

    public IRBsSwIdCmd(Basestation basestation) {
        super(basestation, BasestationCommand.TD_GETPAR, BasestationParams.PARAM_SWID);
    }

    @Override
    public void parseResponse(byte[] responseMessage) throws BadResponseException {
        byte status = responseMessage[4];

        if (status != command.getCode()) {
            throw new BadResponseException("Expected command " + command.getCode() + " in response, got: " + status);
        }

        final byte[] SW_ID = new byte[32];
        // Copies bytes 9 to 40, so the reply must be at least 41 bytes long or arraycopy throws
        // ArrayIndexOutOfBoundsException.
        System.arraycopy(responseMessage, 9, SW_ID, 0, 32);
        String resString = new String(SW_ID).trim();

        // The setter runs only when the text differs from the stored software id.
        if (!resString.equals(basestation.getSoftwareId())) {
            basestation.setSoftwareId(resString);
        }
    }

    @Override
    public String describe() {
        return "IRBsSwIdCmd";
    }
}
