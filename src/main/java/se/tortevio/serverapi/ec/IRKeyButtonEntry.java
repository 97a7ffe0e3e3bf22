/*
 * Serializable setting of one IR key button with Lombok accessors. The all-args constructor takes
 * the fields in declared order, from button through lowPower.
 */
package se.tortevio.serverapi.ec;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One configured IR key button (1 to 16). A DM button uses the DM page and duration, a Segment
 * button the segment page and duration. A low power button is sent with fewer repeats.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IRKeyButtonEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The 1 to 16 range is not checked in this class.
     */
    private int button;

    /**
     * Picks which pair, DM page and duration or segment page and duration, is read. Nothing here
     * stops the other pair from being null.
     */
    private IRKeyButtonType buttonType;

    private IRKeyDMPage dmPage;

    private IRKeyDMDuration dmDuration;

    private IRKeySegmentPage segmentPage;

    private IRKeySegmentDuration segmentDuration;

    private boolean lowPower;
}
