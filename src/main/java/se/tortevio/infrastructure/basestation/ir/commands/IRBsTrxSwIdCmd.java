/*
 * Reads a transceiver's software ID, stores and persists it, and for TRX50-family transceivers
 * checks whether newer firmware exists. Finding firmware sets the engine's new-firmware flag; this
 * code only ever sets that flag to true.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.TransceiversType;
import se.tortevio.infrastructure.basestationframecommunication.FindNewFirmwareVersion;
import se.tortevio.infrastructure.basestationframecommunication.TRX50FWFileFilter;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.TransceiverType;

public class IRBsTrxSwIdCmd extends IRBsTD_GETTRXPARCmd {
    private static final Logger logger = LogManager.getLogger(IRBsTrxSwIdCmd.class);

    protected IRBsTrxSwIdCmd(Basestation basestation) {
            super(basestation, TransceiverParams.TRXPAR_SWID);
    }

    @Override
    protected void parseResponse(byte[] response) throws BadResponseException {
        String SWID = readString(response);
        transceiver.setSoftwareID(SWID);
        logger.debug("L90199 : TRX {} with software ID {}", transceiver.getTransceiverAddress(), SWID);
        basestation.saveTRXState(transceiver);
        // The type is looked up by the hardware ID already stored on the transceiver, so the
        // family check depends on an earlier hardware ID read.
        final TransceiverType type = PricerApplicationContextHolder.getBean(TransceiversType.class).findTransceiverType(transceiver.getHardwareID());

        if(type.getFamilyName().equalsIgnoreCase("TRX50"))
        {
            FindNewFirmwareVersion findTrx50FW = new FindNewFirmwareVersion(new TRX50FWFileFilter());
            try
            {
                // Any non-null result for the current software ID marks new firmware as available.
                // A NumberFormatException from the search is logged, and the flag is left
                // unchanged.
                if(findTrx50FW.findLatestFirmware(transceiver.getSoftwareID()) != null)
                    basestation.getIRTransmissionEngine().setNewFirmwareAvailable(true);

            } catch (NumberFormatException e){
                logger.error("E90185 : Wrong Number Format of TRX 50 address: {} {}", transceiver.getTransceiverAddress(),e.getMessage());
            }

        }

    }

    @Override
    public String describe() {
        return "IRBsTrxSwIdCmd";
    }

}
