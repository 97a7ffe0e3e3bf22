/*
 * Serializable roam status built either from a roam level and sweep count or from only
 * nullPtrErrorInfo.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import se.tortevio.basesupport.pojo.globalenum.RoamLevel;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class DiagnosticsInfoRoamStatus implements Serializable {
    private RoamLevel roamLevel;
    private int roamSweep;
    private String nullPtrErrorInfo;

    public DiagnosticsInfoRoamStatus(RoamLevel roamLevel, int roamSweep) {
        this.roamLevel = roamLevel;
        this.roamSweep = roamSweep;
    }

    /**
     * Leaves roamLevel null and roamSweep 0.
     */
    public DiagnosticsInfoRoamStatus(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }
}
