/*
 * Maps each IR modulation to its flag byte mask: PP4 puts 00 into bits 7-6 and PP16 puts 01 there
 * (0x40).
 */
package se.tortevio.basesupport.pojo.infrastructure;

/**
 * The IR modulations. The protocol mask is the modulation's value in bits 7-6 of a frame's flag
 * byte.
 */
public enum ModulationType {
    PP4((byte) 0x00),
    PP16((byte) 0x40);

    private final byte protocolMask;

    ModulationType(byte protocolMask) {
        this.protocolMask = protocolMask;
    }

    public byte getProtocolMask() {
        return protocolMask;
    }
}
