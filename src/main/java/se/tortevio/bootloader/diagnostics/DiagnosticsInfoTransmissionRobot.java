/*
 * Serializable Lombok @Data snapshot of one robot's transmission state: interrupted,
 * notTransmitting and terminate flags, a conduit string, a start time record and an int hash code.
 * It is filled in one of two ways, either with all six state fields or with only a null-pointer
 * error message.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;

import lombok.Data;

@Data
public class DiagnosticsInfoTransmissionRobot implements Serializable {
    private boolean interrupted;
    private String transmissionInfoConduit;
    private DiagnosticsInfoTime transmissionInfoStart;
    private boolean notTransmitting;
    private int idHashCodeTransmit;
    private boolean terminate;
    private String nullPtrErrorInfo;

    /**
     * Sets every field except nullPtrErrorInfo, which stays null.
     */
    public DiagnosticsInfoTransmissionRobot(boolean interrupted, String transmissionInfoConduit, DiagnosticsInfoTime transmissionInfoStart, boolean notTransmitting, int idHashCodeTransmit, boolean terminate) {
        this.interrupted = interrupted;
        this.transmissionInfoConduit = transmissionInfoConduit;
        this.transmissionInfoStart = transmissionInfoStart;
        this.notTransmitting = notTransmitting;
        this.idHashCodeTransmit = idHashCodeTransmit;
        this.terminate = terminate;
    }

    /**
     * The other fields keep Java defaults: false flags, zero int and null references.
     */
    public DiagnosticsInfoTransmissionRobot(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }
}
