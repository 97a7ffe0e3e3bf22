package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.commons.util.ByteCharConvUtil;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 * Common base for commands that read a transceiver parameter with TD_GETTRXPAR.
 */
public abstract class IRBsTD_GETTRXPARCmd extends TRXCommand {

    protected static final int PAYLOAD_OFFSET = 9;

    protected IRBsTD_GETTRXPARCmd(Basestation basestation, TransceiverParams trxParam) {
        super(basestation, BasestationCommand.TD_GETTRXPAR, trxParam);
    }

    protected String readString(byte[] responseMessage) {
        // The length is an unsigned 16-bit value, byte 7 high and byte 8 low.
        int length = ByteCharConvUtil.unsignedShortToInt(new byte[] { responseMessage[7], responseMessage[8] });

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Each byte becomes one char directly, with no charset, starting at offset 9.
            char c = (char) responseMessage[i + PAYLOAD_OFFSET];
            sb.append(c);
        }

        String resString = sb.toString()
                             .trim();

        return resString;
    }
}
