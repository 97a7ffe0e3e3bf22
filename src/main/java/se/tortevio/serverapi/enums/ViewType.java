/*
 * Kinds of label view, with OFF as a value of its own.
 */
package se.tortevio.serverapi.enums;

public enum ViewType {
    PRICE,
    INFO,
    OVERLAY,
    OFF
}
