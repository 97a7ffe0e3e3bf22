/*
 * Holds the counts getBasicServerStatus returns, with setters from @Data for the property copy to
 * fill; every field is a primitive int, so a fresh instance reads 0 everywhere and none is ever
 * null.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;

import lombok.Data;

/**
 * Basic server status; filled by a property copy from the server status service.
 */
@Data
public class BasicServerStatus_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private int numberOfBasestations;
    private int numberOfNotReadyBasestations;
    private int infraIrTransmitterCount;
    private int notApplicationTransceivers;
    private int infraTransceiverCount;
    private int numberOfAllLinked;
    private int numberOfWaitingForUpdate;
    private int numberOfRoaming;
    private int numberOfLowBattery;
}
