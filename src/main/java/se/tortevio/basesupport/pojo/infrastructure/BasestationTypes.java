/*
 * Enumerates the base station families, with UNKNOWN as the fallback family.
 */
package se.tortevio.basesupport.pojo.infrastructure;

/**
 * The families of base stations. UNKNOWN is a base station whose article no stored type has.
 */
public enum BasestationTypes {
    E3,
    E32,
    nTRX,
    UNKNOWN
}
