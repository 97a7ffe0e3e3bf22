/*
 * Plain enum of five constants with no ids, only names and ordinals.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * The parts of the server that report status values.
 */
public enum ServerStatusSubsystem {
    BACKOFFICE,
    PFI,
    PL,
    PLFT,
    TEXTADAPTER;
}
