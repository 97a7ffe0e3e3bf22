/*
 * Holds a thread's text dump and the identity hash codes of its locked synchronizers, filled one
 * at a time through addIdHashCodes after construction.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class DiagnosticsInfoThreadInfo implements Serializable {
    private String fullString;
    private List<Integer> lockedSynchronizersIdHashCodes = new ArrayList<>();
    private String nullPtrErrorInfo;

    public DiagnosticsInfoThreadInfo(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }

    /**
     * The int is boxed into the list and appended in call order, keeping duplicates.
     */
    public void addIdHashCodes(int lockedMonitor) {
        lockedSynchronizersIdHashCodes.add(lockedMonitor);
    }
}
