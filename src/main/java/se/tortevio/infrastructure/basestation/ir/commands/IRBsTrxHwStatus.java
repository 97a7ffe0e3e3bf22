/*
 * Reads a transceiver's hardware status byte, turns it into readable text, and persists the
 * transceiver with that text.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsTrxHwStatus extends IRBsTD_GETTRXPARCmd {
    private static final Logger logger = LogManager.getLogger(IRBsTrxHwStatus.class);

    protected IRBsTrxHwStatus(Basestation basestation) {
        super(basestation, TransceiverParams.TRXPAR_HWSTATUS);
    }

    @Override
    protected void parseResponse(byte[] response) throws BadResponseException {
        transceiver.setHwStatus(formatHwStatus(response));
        basestation.saveTRXState(transceiver);
    }

    @Override
    public String describe() {
        return "IRBsTrxHwStatus";
    }

    private String formatHwStatus(byte[] response) {
        String tmp;
        // Byte 9 is a bit field. Zero means normal operation and logs no warning. Otherwise, each
        // of the six low bits that is set appends its fault text, and a warning is logged.
        byte status = response[9];
        tmp = "" + status;
        if(status == 0)
            tmp = "Normal operation";
        else {
            // Example: status 5 has bits 1 and 4 set, so "Rx cable fault" and "+48V failure" are
            // appended. Bits 64 and 128 add no text.
            if((status & 1) != 0)
                tmp += "Rx cable fault, ";
            if((status & 2) != 0)
                tmp += "Tx cable fault, ";
            if((status & 4) != 0)
                tmp += "+48V failure, ";
            if((status & 8) != 0)
                tmp += "Delay not set, ";
            if((status & 16) != 0)
                tmp += "TRXD failed to set delay, ";
            if((status & 32) != 0)
                tmp += "EEPROM Error, ";
            logger.warn("L44793 : TRX: {}, HW Status: {}",transceiver.toString(), tmp);
        }
        return tmp;
    }
}
