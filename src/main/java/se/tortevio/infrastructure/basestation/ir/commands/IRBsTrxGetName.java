/*
 * Reads a transceiver's name parameter and stores the extracted string on the transceiver.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsTrxGetName extends IRTRX50Command {


    public IRBsTrxGetName(Basestation basestation) {
        super(basestation, BasestationCommand.TD_GETTRXPAR, TransceiverParams.TRXPAR_TRXNAME);
    }

    @Override
    protected void parseResponse(byte[] response) throws BadResponseException {
        String name = extractString(response);
        // The renamed transceiver is passed to the IR transmission engine rather than to
        // saveTRXState, so this path does not persist it through the basestation.
        transceiver.setName(name);
        basestation.getIRTransmissionEngine().updateTransceiver(transceiver);
    }

    @Override
    public String describe() {
        return "IRBsTrxGetName";
    }

}
