/*
 * Serializable snapshot pairing the loaded pricer label list with the lock service snapshot, with
 * Lombok accessors, equality and string form.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter @Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
public class DiagnosticsInfoPLLifeCycleService implements Serializable {

    private List<DiagnosticsInfoPricerLabel> loadedPricerLabels;
    private DiagnosticsInfoPLLifeCycleLockService lockService;
    private String nullPtrErrorInfo;

    /**
     * Error-only form: the label list and lock service stay null.
     */
    public DiagnosticsInfoPLLifeCycleService (String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }
}
