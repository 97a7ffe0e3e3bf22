/*
 * Enum of three firmware states, persisted through their ordinal positions.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * Whether a label's firmware is known to be usable. Stored by ordinal: keep the order.
 */
public enum FirmwareState {
    UNKNOWN,
    OK,
    NOTOK;
}
