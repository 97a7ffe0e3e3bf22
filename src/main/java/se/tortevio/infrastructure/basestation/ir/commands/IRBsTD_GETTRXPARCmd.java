package se.tortevio.infrastructure.basestation.ir.commands;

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
        String s = Integer.toString(responseMessage[7]);
        String l = Integer.toString(responseMessage[8]);
        // The length is the decimal text of byte 7 followed by that of byte 8. Bytes 1 and 2 give
        // 12, and -1 and 5 give -15, so nothing is read.
        int length = new Integer(s.concat(l));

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
