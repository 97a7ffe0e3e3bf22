/*
 * Lists the two kinds of label event: firmware version and battery state.
 */
package se.tortevio.esl.timeline.model;

public enum PricerLabelTimelineEventType {
    FIRMWARE_VERSION,
    BATTERY_STATE
}
