/*
 * Lists the kinds of positioning request, covering the sweep variants and fingerprint calibration.
 */
package se.tortevio.esl.cloud.entity;

public enum IrpsRequestType {
    POSITIONING_SWEEP_UNKNOWN,
    POSITIONING_SWEEP_FIRST,
    POSITIONING_SWEEP_SERVER_REDO,
    POSITIONING_SWEEP_CLOUD_REDO,
    FINGERPRINT_CALIBRATION
}
