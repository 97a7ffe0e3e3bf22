/*
 * Severities are declared from OK to ERROR, so compareTo ranks ERROR highest.
 */
package se.tortevio.serverapi.enums;

public enum AlertSeverity {
    OK,
    INFO,
    WARNING,
    ERROR
}
