/*
 * Each protocol specification names one family, and the same family recurs across modulations.
 */
package se.tortevio.esl.protocol;

/**
 * The label family a protocol addresses.
 */
public enum ProtocolType {
    SEGMENT,
    DM,
    WARP,
    IR_KEY
}
