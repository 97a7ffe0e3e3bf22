/*
 * Reads the hardware ID of the next transceiver. When it differs from the stored ID, the new ID is
 * stored and persisted, and the transceiver is marked assigned in the IR transmission engine.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;

public class IRBsTrxGetRealHwIdCmd extends IRBsTD_GETTRXPARCmd {
    private static final Logger logger = LogManager.getLogger(IRBsTrxGetRealHwIdCmd.class);

    public IRBsTrxGetRealHwIdCmd(Basestation basestation) {
        super(basestation, TransceiverParams.TRXPAR_HWID_REAL);
    }

    @Override
    public IRFrame buildFrame() {
        selectNextTransceiver();
        // Parameter type 18 or higher requests the real hardware ID. Lower types, such as 17, fall
        // back to the plain hardware ID parameter.
        if(transceiver.getParType() >= 18)
            setParams(TransceiverParams.TRXPAR_HWID_REAL);
        else
            setParams(TransceiverParams.TRXPAR_HWID);
        return buildFrame2();
    }

    @Override
    protected void parseResponse(byte[] response) throws BadResponseException {
        String hardID = extractString(response);
        if(hardID == null) {
            logger.warn("W90099 : new HardwareID is empty");
            return;
        }
        // The comparison ignores case, so an ID that differs only in letter case causes no save.
        // The assigned flag is set on the instance that saveTRXState returns.
        if (!transceiver.getHardwareID().equalsIgnoreCase(hardID)) {
            transceiver.setHardwareID(hardID);
            Transceiver trx = basestation.saveTRXState(transceiver);
            trx.setAssigned(true);
            basestation.getIRTransmissionEngine().updateTransceiver(trx);
        }
    }

    @Override
    public String describe() {
        return "IRBsTrxGetRealHwIdCmd";
    }
}
