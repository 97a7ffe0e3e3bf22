/*
 * Describes a transceiver by its address, hardware and software ids, location, orientation and
 * ready flag.
 */
package se.tortevio.esl.cloud.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class IrpsRequestTransceiverData {
    private String address;
    private String hwid;
    private String swid;
    private IrpsLocation location;
    private float orientation;
    private boolean ready;
}
