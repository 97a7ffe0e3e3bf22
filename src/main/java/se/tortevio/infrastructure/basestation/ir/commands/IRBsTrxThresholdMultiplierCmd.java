/*
 * Reads the threshold multiplier parameter (TRXPAR_TRSHMULT) of a transceiver and stores it on
 * that transceiver through the basestation.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 * Command that sets and stores the threshold multiplier of a transceiver
 *
 */
public class IRBsTrxThresholdMultiplierCmd extends IRBsTD_GETTRXPARCmd {

    public IRBsTrxThresholdMultiplierCmd(Basestation basestation) {
        super(basestation, TransceiverParams.TRXPAR_TRSHMULT);
    }

    @Override
    protected void parseResponse(byte[] data) throws BadResponseException {
        // Only payload byte 9 is used, as a signed Java byte, while the threshold command combines
        // bytes 9 and 10 into one 16-bit value.
        transceiver.setThresholdMultiplier(data[9]);
        basestation.saveTRXState(transceiver);
    }

    @Override
    public String describe() {
        return "IRBsTrxThresholdMultiplierCmd";
    }
}
