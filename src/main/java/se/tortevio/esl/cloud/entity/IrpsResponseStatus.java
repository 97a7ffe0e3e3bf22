/*
 * Gives the three states a positioning response can report: completed, pending or failed.
 */
package se.tortevio.esl.cloud.entity;

public enum IrpsResponseStatus {

    COMPLETED,
    PENDING,
    FAILED
}
