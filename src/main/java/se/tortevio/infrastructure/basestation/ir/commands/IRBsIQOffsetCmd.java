/*
 * Reads a transceiver's IQ offset through the TD_GETTRXPAR base with TRXPAR_IQOFFSET. It formats
 * the two 16-bit values of the response as text, stores the text on the transceiver and hands the
 * transceiver to the basestation's saveTRXState.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsIQOffsetCmd extends IRBsTD_GETTRXPARCmd {
    private static final Logger logger = LogManager.getLogger(IRBsIQOffsetCmd.class);

    public IRBsIQOffsetCmd(Basestation basestation) {
        super(basestation, TransceiverParams.TRXPAR_IQOFFSET);
    }

    @Override
    protected void parseResponse(byte[] responeMessage) throws BadResponseException {
        // A short frame gives an empty string, which is still set on the transceiver and passed to
        // saveTRXState.
        transceiver.setIqOffset(parseIqOffset(responeMessage));
        basestation.saveTRXState(transceiver);
    }

    @Override
    public String describe() {
        return "IRBsIQOffsetCmd";
    }

    /**
     * Reads two 16-bit values from the payload (bytes 9-12) and formats them as "value1:value2".
     * Returns an empty string if the frame is too short.
     */
    private String parseIqOffset(byte[] responeMessage) {
        String iqoffset = "";
        try {
            // Masking with 0xFF turns the signed bytes into 0 to 255, so a byte 0xFF counts as 255
            // rather than -1.
            int value1 = responeMessage[9] & 0xFF;
            int value2 = responeMessage[10] & 0xFF;

            int value3 = responeMessage[11] & 0xFF;
            int value4 = responeMessage[12] & 0xFF;

            // Each value is the high byte times 256 plus the low byte, so the bytes 0x01, 0x02,
            // 0x00, 0x05 give 258:5.
            iqoffset = ((value1 * 256) + value2) + ":" + ((value3 * 256) + value4);
            logger.debug("D90086 : The TRXIQOffset of TRX <" + transceiver.getTransceiverAddress().getTrxAddressDB() + "> of BS: "
                    + basestation.getBasestationAddress() + " is: " + iqoffset);
        } catch (ArrayIndexOutOfBoundsException ai) {
            logger.error("E90091 : The TRXIQOffset failed due to wrong frame data");
        }

        return iqoffset;
    }

}
