/*
 * Holds a serializable diagnostics snapshot of a queue, grouping request snapshots by transmission
 * priority, or else only an error text.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;

@Data
public class DiagnosticsInfoPLRequestQueue implements Serializable {
    /**
     * Putting a second list under the same priority replaces the first, and the list is stored as
     * is rather than copied.
     */
    public void addPrioData(TransmissionPriority prio, List<DiagnosticsInfoPLRequest> requestList) {
        this.prioBuckets.put(prio, requestList);
    }
    
    public DiagnosticsInfoPLRequestQueue(int idHashCodeContent) {
        this.idHashCodeContent = idHashCodeContent;
    }
    
    /**
     * The error-only form leaves the buckets empty and idHashCodeContent at 0.
     */
    public DiagnosticsInfoPLRequestQueue(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }

    private Map<TransmissionPriority, List<DiagnosticsInfoPLRequest>> prioBuckets = new HashMap<>();
    private int idHashCodeContent;
    private String nullPtrErrorInfo;
    
}
