/*
 * Outcomes a connection test can report, from success to specific misconfigurations.
 */
package se.tortevio.esl.usermanagement.providers;

public enum ConnectionStatus {
    SUCCESS,
    CONNECTION_ERROR,
    UNKNOWN_ERROR,
    UNKNOWN_USER_PREFIX,
    UNKNOWN_GROUP_PREFIX;
}
