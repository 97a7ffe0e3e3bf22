/*
 * Serializable diagnostics snapshot of a transmission request service: the send-and-quit flag and
 * queue size, or an error text in their place.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;

import lombok.Data;

@Data
public class DiagnosticsInfoTransmissionRequestService implements Serializable {
    private boolean sendAndQuit;
    private long requestsQueueSize;
    private String nullPtrErrorInfo;
    /**
     * Neither constructor assigns this field, so it stays null until the Lombok setter is called.
     */
    private DiagnosticsInfoRoamArbitrator roamArbitrator;

    public DiagnosticsInfoTransmissionRequestService(boolean sendAndQuit, long requestsQueueSize) {
        this.sendAndQuit = sendAndQuit;
        this.requestsQueueSize = requestsQueueSize;
    }

    public DiagnosticsInfoTransmissionRequestService(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }
}
