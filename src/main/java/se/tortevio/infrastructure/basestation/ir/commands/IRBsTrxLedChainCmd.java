/*
 * Reads a transceiver's IR LED chain status, stores a readable form of it, and persists the
 * transceiver through the basestation.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsTrxLedChainCmd extends IRBsTD_GETTRXPARCmd {
    private static final Logger logger = LogManager.getLogger(IRBsTrxLedChainCmd.class);

    public IRBsTrxLedChainCmd(Basestation basestation) {
        super(basestation, TransceiverParams.TRXPAR_LEDCHAIN);
    }

    @Override
    protected void parseResponse(byte[] response) throws BadResponseException {
        transceiver.setLedChainStatus(formatLedChainStatus(response));
        basestation.saveTRXState(transceiver);
    }

    @Override
    public String describe() {
        return "IRBsTrxLedChainCmd";
    }

    private String formatLedChainStatus(byte[] response) {
        String tmp;
        // Values other than 0, 1 and 2 keep the decimal text of the byte, so 7 is stored as "7"
        // and nothing is logged.
        tmp = "" + response[9];
        if(response[9] == 0) {
            tmp = "IR LED chains are working";
            logger.debug("L90085 : The IRLEDChainInfo of TRX <" + transceiver.getTransceiverAddress().getTrxAddressDB()
                    + "> of BS: " + basestation.getBasestationAddress() + " " + tmp);
        }
        // The three checks are separate, but their values exclude each other, so at most one text
        // applies. Only the broken case logs at warning level; the other two log at debug level.
        if(response[9] == 1)
        {
            tmp = "IR LED chains are broken";
            logger.warn("L44332 : The IRLEDChainInfo of TRX <" + transceiver.getTransceiverAddress().getTrxAddressDB()
                    + "> of BS: " + basestation.getBasestationAddress() + " " + tmp);
        }
        if(response[9] == 2)
        {
            tmp = "IR LED chains are not tested yet";
            logger.debug("L44336 : The IRLEDChainInfo of TRX <" + transceiver.getTransceiverAddress().getTrxAddressDB()
                    + "> of BS: " + basestation.getBasestationAddress()+ " " + tmp);
        }

        return tmp;
    }
}
