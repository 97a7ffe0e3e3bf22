/*
 * Carries one measurement sent for a label: the transceiver address, subcell, amplitude and loop
 * id.
 */
package se.tortevio.esl.cloud.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class IrpsRequestLabelMeasurements {
    private String trxAddress;
    private String subcell;
    private int amplitude;
    private int loopId;
}
