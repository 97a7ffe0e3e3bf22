/*
 * Carries a transceiver's reported state and settings as plain Lombok-generated properties, with
 * its zero-based address and its location. The Date and location objects are held by reference, so
 * a caller that changes them also changes the snapshot.
 */
package se.tortevio.basesupport.pojo.infrastructure;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.globalenum.TransceiverState;

/**
 * A snapshot of a transceiver. The property names are those of the public API beans the values
 * are copied to.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TransceiverInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Zero-based; getTrxAddressDB gives the one-based form.
     */
    private TransceiverAddress address;
    private String bsName;
    private String hardwareId;
    private String softwareId;
    private TransceiverState state;
    private Date failTime;
    private String hwStatus;
    private int cableDelay;
    private String ledChainStatus;
    private int thresholdMultiplier;
    private String type;
    private String parType;
    private int threshold;
    private String iqOffset;
    private boolean faultyDueToThreshhold;
    private TransceiverLocation location;
}
