/*
 * States of a print request: new, changed, printed, or print failure.
 */
package se.tortevio.serverapi.enums;

public enum PrintState {
    STATE_NEW,
    STATE_CHANGED,
    STATE_PRINTED,
    STATE_PRINT_FAILURE
}
