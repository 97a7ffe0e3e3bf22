/*
 * Basestation abstraction that exposes its address, name and general and IR transmission engines.
 * CalibrationServiceImpl puts the name in its map keys and reads transceivers from both engines.
 */
package se.tortevio.plframetransmission;

import se.tortevio.basesupport.pojo.infrastructure.BasestationAddress;
import se.tortevio.infrastructure.basestation.TransmissionEngine;
import se.tortevio.infrastructure.basestation.ir.IRTransmissionEngine;

public interface IBasestation {
        
    BasestationAddress getBasestationAddress();

    String getName();

    TransmissionEngine getTransmissionEngine();

    IRTransmissionEngine getIRTransmissionEngine();
}
