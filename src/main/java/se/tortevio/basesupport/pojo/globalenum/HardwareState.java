/*
 * Two-valued enum: a hardware revision is either unknown or known good.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * Whether a label's hardware revision is known to be usable.
 */
public enum HardwareState {
    UNKNOWN,
    OK;
}
