/*
 * Each constant carries a fixed command id and protocol id byte, set by the constructor in that
 * order and read back through the two getters.
 */
package se.tortevio.serverapi.ec;

/**
 * What an IR key button shows on the label, with the command and protocol ids its frame is sent
 * with.
 */
public enum IRKeyButtonType {
    DM((byte) 0x01, (byte) 0x01),
    /**
     * Has the same protocol id as DM but its own command id.
     */
    DM_SmartTAG((byte) 0x02, (byte) 0x01),
    /**
     * Shares DM's command id; only the protocol id, 0 instead of 1, tells it apart from DM.
     */
    Segment((byte) 0x01, (byte) 0x00);

    private final byte commandId;

    private final byte protocolId;

    IRKeyButtonType(byte commandId, byte protocolId) {
        this.commandId = commandId;
        this.protocolId = protocolId;
    }

    public byte getCommandId() {
        return commandId;
    }

    public byte getProtocolId() {
        return protocolId;
    }
}
