/*
 * Plain counter bean with a no-argument and an all-arguments constructor. All counts are int and
 * start at 0.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Counts of basestations, transceivers and labels, copied by property name into the public API
 * status types.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BasicServerStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Values are copied by property name, so renaming a field stops its value reaching the public
     * types without any compile error.
     */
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
