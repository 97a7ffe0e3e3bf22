/*
 * One step of a wakeup scheme: the frame template, the time attached to its last frame, whether it
 * is sent per addressed barcode or once to the broadcast id, and whether it is continuous or a
 * single frame.
 */
package se.tortevio.plframetransmission.wakeup;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"frame", "time", "addressType", "transmissionType"})))
class WakeupPart {
    private final WakeupFrame frame;
    private final int time;
    private AddressType addressType;
    private TransmissionType transmissionType;

    protected enum AddressType {
        ADDRESSED,
        BROADCAST
    }
    protected enum TransmissionType {
        CONTINUOUS,
        SINGLE_FRAME
    }
}
