/*
 * Serializable snapshot of combo requests grouped by transmission priority, plus an integer given
 * at construction, with Lombok accessors, equality and string form.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class DiagnosticsInfoPLGeneratorQueue implements Serializable {

    /**
     * Starts empty under both constructors; a HashMap keeps no priority order and holds one list
     * per priority.
     */
    private Map<TransmissionPriority, List<DiagnosticsInfoComboRequest>> prioBuckets = new HashMap<>();
    private int idHashCodeContent;
    private String nullPtrErrorInfo;

    public DiagnosticsInfoPLGeneratorQueue (int idHashCodeContent)  {
        this.idHashCodeContent = idHashCodeContent;
    }

    /**
     * Replaces any list already stored for the same priority rather than merging, and stores the
     * list reference as given.
     */
    public void addPrioBucket (TransmissionPriority prio, List<DiagnosticsInfoComboRequest> comboRequests) {
        prioBuckets.put(prio, comboRequests);
    }

    /**
     * Error-only form: the integer stays zero and prioBuckets stays empty.
     */
    public DiagnosticsInfoPLGeneratorQueue (String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }
}
