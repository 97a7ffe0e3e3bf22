/*
 * Wireless security kinds: WPA, with WPA_ENT as a separate value.
 */
package se.tortevio.serverapi.enums;

public enum WLanType {
    WPA,
    WPA_ENT
}
