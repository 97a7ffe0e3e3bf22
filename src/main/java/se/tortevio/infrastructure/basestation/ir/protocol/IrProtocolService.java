package se.tortevio.infrastructure.basestation.ir.protocol;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.protocol.ProtocolSpecification;

/**
 * Retrieves protocol specific information for transmitting data to the ESL. Look up protocol needed for driving the current ESL, look up the corresponding number of retransmissions needed based on the protocol.
 */
public interface IrProtocolService {

    /**
     * Retrieves the protocol specification for the ESL identified by the barcode. The protocol is obtained from the default driver
     * for the deviceCapability (type) of the ESL connected to the barcode.
     * @param barcode The barcode of the esl
     * @return The protocol for the ESL.
     */
    ProtocolSpecification getProtocolSpecification(ValidESLBarcode barcode);

    /**
     * Retrieves the number of retransmissions needed based on the protocol.
     * @param protocol The ProtocolSpecification to retrieve the number of needed retransmissions from.
     * @return the number of retransmissions to be used for the provided Protocol. If no number of retransmissions is stored, returns 0.
     */
    int getRetransmissions(ProtocolSpecification protocol);
}
