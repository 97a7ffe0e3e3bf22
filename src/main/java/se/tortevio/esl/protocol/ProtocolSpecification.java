/*
 * Each constant pairs a modulation with a label family and the code sent in frames. The code is
 * unique only within a modulation, since the PP4 and PP16 rows reuse the same values. Each PP16
 * entry names the PP4 entry of its family as fallback, and the PP4 entries end the chain with
 * null. resolve turns a stored name back into a constant, and getProtocolMask passes through to
 * the modulation.
 */
package se.tortevio.esl.protocol;

import lombok.Getter;
import se.tortevio.basesupport.pojo.infrastructure.ModulationType;

/**
 * The IR protocols a label can be addressed with: the modulation, the label family, the code sent
 * in the frames and the protocol to fall back to when the label does not answer.
 */
@Getter
public enum ProtocolSpecification {
    /**
     * The default and freezer entries share modulation, family and code, so only the constant
     * itself tells them apart.
     */
    PP4C_Default(ModulationType.PP4, ProtocolType.SEGMENT, (byte) 0x00, null),
    PP4C_FREEZER(ModulationType.PP4, ProtocolType.SEGMENT, (byte) 0x00, null),
    PP4C_DMPL(ModulationType.PP4, ProtocolType.DM, (byte) 0x01, null),
    PP4C_Default_Warp(ModulationType.PP4, ProtocolType.WARP, (byte) 0x02, null),
    PP4C_IRKEY(ModulationType.PP4, ProtocolType.IR_KEY, (byte) 0x03, null),
    /**
     * Fallback constants must be declared above the entries that name them, since an enum
     * constant's arguments cannot refer forward to a later constant. A fallback chain is one step
     * long.
     */
    PP16A_Default(ModulationType.PP16, ProtocolType.SEGMENT, (byte) 0x00, PP4C_Default),
    PP16A_DMPL(ModulationType.PP16, ProtocolType.DM, (byte) 0x01, PP4C_DMPL),
    PP16A_DMPL_Warp(ModulationType.PP16, ProtocolType.WARP, (byte) 0x02, PP4C_Default_Warp);

    private final ModulationType type;
    private final ProtocolType protocolType;
    private final byte protocolCode;
    private final ProtocolSpecification fallback;

    ProtocolSpecification(ModulationType type, ProtocolType protocolType, byte protocolCode, ProtocolSpecification fallback) {
        this.type = type;
        this.protocolType = protocolType;
        this.protocolCode = protocolCode;
        this.fallback = fallback;
    }

    /**
     * The mask of the modulation the frames are sent with.
     */
    public byte getProtocolMask() {
        return type.getProtocolMask();
    }

    /**
     * Resolves a stored name; null or an unknown name gives null.
     */
    public static ProtocolSpecification resolve(String name) {
        // Matches name() exactly and case-sensitively. A null name returns null because
        // equals(null) is false, where valueOf would throw.
        for (ProtocolSpecification spec : values()) {
            if (spec.name().equals(name)) {
                return spec;
            }
        }
        return null;
    }
}
