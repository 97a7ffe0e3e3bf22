/*
 * Three-state enum persisted by ordinal: BOOT is 0, APPLICATION 1 and FAULTY 2.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * State of a transceiver as reported by its basestation. Stored by ordinal: keep the order.
 */
public enum TransceiverState {
    BOOT,
    APPLICATION,
    FAULTY;
}
