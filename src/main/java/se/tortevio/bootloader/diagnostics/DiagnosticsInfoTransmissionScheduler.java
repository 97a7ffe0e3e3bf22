/*
 * Serializable Lombok @Data snapshot of scheduler state: two int hash codes, a last-recalculation
 * long, a time record, a growing list of conduit strings and a robot snapshot that only the
 * generated setter can assign. Either the four-argument constructor fills the recalculation fields
 * or the single-string one records an error message; conduits are appended afterwards.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class DiagnosticsInfoTransmissionScheduler implements Serializable {
    private int idHashCodeRecalcLock;
    private int idHashCodeRecalcNeeded;
    private long lastRecalc;
    private DiagnosticsInfoTime recalcInfo;
    private List<String> activeConduits = new ArrayList<>();
    private DiagnosticsInfoTransmissionRobot robot;
    private String nullPtrErrorInfo;

    public DiagnosticsInfoTransmissionScheduler(int idHashCodeRecalcLock, int idHashCodeRecalcNeeded, long lastRecalc, DiagnosticsInfoTime recalcInfo) {
        this.idHashCodeRecalcLock = idHashCodeRecalcLock;
        this.idHashCodeRecalcNeeded = idHashCodeRecalcNeeded;
        this.lastRecalc = lastRecalc;
        this.recalcInfo = recalcInfo;
    }

    public DiagnosticsInfoTransmissionScheduler(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }

    /**
     * Appends in order and keeps duplicates; a null list makes addAll throw NullPointerException.
     */
    public void addTransmissionConduits(List<String> conduits) {
        this.activeConduits.addAll(conduits);
    }
}
