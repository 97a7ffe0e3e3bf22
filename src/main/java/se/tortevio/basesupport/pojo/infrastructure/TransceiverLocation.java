/*
 * Holds a transceiver's floor position, height and rotation as a Lombok bean, with undefined
 * giving the empty location.
 */
package se.tortevio.basesupport.pojo.infrastructure;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.commons.shapes.Position;

/**
 * Where a transceiver hangs: its position on a floor, its height and its rotation. Stored as
 * JSON with the transceiver.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TransceiverLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    private Position position;
    private double height;
    private float rotation;

    /** A location that is not set: no position. */
    public static TransceiverLocation undefined() {
        // Position stays null and height and rotation stay 0, so a null position is how an unset
        // location shows.
        return new TransceiverLocation();
    }
}
