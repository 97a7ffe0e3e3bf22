/*
 * Carries the state of one transceiver to RMI clients, including its bsName, hardware and software
 * ids, fail time and threshold settings. A property copy fills the fields by name, so renaming a
 * field here breaks that copy.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * A transceiver as the public API shows it; filled by a property copy from TransceiverInfo.
 */
@Data
public class TransceiverInfo_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String address;
    private String bsName;
    private String hardwareId;
    private String softwareId;
    private String state;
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
    private String location;
}
