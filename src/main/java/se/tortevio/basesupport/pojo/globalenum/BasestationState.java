/*
 * Enum of base station states. UPGRADE_FIRMWARE and FAULTY lie outside the start-up order, and the
 * predicates group the states for callers.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * State of a basestation. A basestation starts NOT_CONNECTED, is BOOT or BOOTING while it starts,
 * reports APPLICATION once its application runs and is IRREADY when its transceivers are loaded.
 */
public enum BasestationState {
    NOT_CONNECTED,
    BOOT,
    BOOTING,
    APPLICATION,
    IRREADY,
    UPGRADE_FIRMWARE,
    FAULTY;

    public boolean isFaulty() {
        return this == FAULTY;
    }

    public boolean isFaultyOrNotConnected() {
        return this == FAULTY || this == NOT_CONNECTED;
    }

    /**
     * Only APPLICATION and IRREADY are ready to take commands.
     */
    public boolean isNotReady() {
        // Example: the four start-up states, UPGRADE_FIRMWARE and FAULTY all return true.
        return this != APPLICATION && this != IRREADY;
    }

    /**
     * True for the start-up states up to and including APPLICATION, before the transceivers are
     * loaded.
     */
    public boolean isUnderApplicationState() {
        // States are listed by name rather than by ordinal, so inserting a constant does not
        // change the result; IRREADY, UPGRADE_FIRMWARE and FAULTY give false.
        return this == NOT_CONNECTED || this == BOOT || this == BOOTING || this == APPLICATION;
    }
}
