/*
 * Orders transmissions by urgency through declaration order, and groups some priorities into sets
 * that callers test against.
 */
package se.tortevio.basesupport.pojo.transmission;

import java.util.EnumSet;

/**
 * Priority of a transmission to a label. Constants are declared from the most urgent to the
 * least urgent: a constant that compares smaller is served first, NeverTransmit is never sent.
 */
public enum TransmissionPriority {
    /**
     * Enum compareTo and EnumSet iteration both follow this order, so inserting or moving a
     * constant changes which requests go first.
     */
    RealTime,
    SNAC,
    Link,
    Unlink,
    PosterLink,
    RoamAfterInteractiveLink,
    Update,
    InfoPage,
    CheckFirmwareAfterLink,
    LinkBatch,
    UnlinkBatch,
    RoamAfterBatchLink,
    Roaming,
    UpdateBatch,
    JobsBatch,
    AddressedSetBasepageBatch,
    BroadcastSetBasepageBatch,
    BroadcastLedKeepAlive,
    GenerateIrPos,
    FirmwareUpgrade,
    Preload,
    NeverTransmit;

    public boolean isRealTime() {
        // Builds a new set on each call. That set holds only RealTime, so this is the same as this
        // == RealTime.
        return getAllRealTimePriorities().contains(this);
    }

    /** Priorities of the requests that are sent to all labels at once. */
    public static EnumSet<TransmissionPriority> getAllBroadcastPriorities() {
        // Each of these methods returns a new EnumSet, so a caller can change the result without
        // affecting other callers.
        return EnumSet.of(BroadcastSetBasepageBatch, BroadcastLedKeepAlive);
    }

    /** Priorities of the link and unlink requests, which need a calibration only when it is asked for. */
    public static EnumSet<TransmissionPriority> getAllOptionalCalibrationPriorities() {
        return EnumSet.of(Link, Unlink, PosterLink, LinkBatch, UnlinkBatch);
    }

    /** Priorities of the requests that are sent in real time. */
    public static EnumSet<TransmissionPriority> getAllRealTimePriorities() {
        return EnumSet.of(RealTime);
    }
}
