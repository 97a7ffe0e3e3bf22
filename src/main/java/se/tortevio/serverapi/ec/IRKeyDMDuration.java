/*
 * Duration choices for a DM IR key button; SemiPermanent is the only one.
 */
package se.tortevio.serverapi.ec;

public enum IRKeyDMDuration {
    SemiPermanent
}
