/*
 * Records roam registrations as two maps keyed by the same label string, one holding the requested
 * firmware and one holding the roam status. Both constructors start with empty maps.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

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
public class DiagnosticsInfoRoamArbitrator implements Serializable {

    Map<String, DiagnosticsInfoPLFTRequest> registeredForRoaming = new HashMap<>();
    Map<String, DiagnosticsInfoRoamStatus> roamStatus = new HashMap<>();
    private String nullPtrErrorInfo;

    public DiagnosticsInfoRoamArbitrator(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }

    /**
     * Writes both maps under the same key so they stay paired; repeating a label replaces its
     * earlier firmware and status.
     */
    public void addRoamInfo(String plLabel, DiagnosticsInfoPLFTRequest requestedFirmwareForRoam, DiagnosticsInfoRoamStatus status) {
        registeredForRoaming.put(plLabel, requestedFirmwareForRoam);
        roamStatus.put(plLabel, status);
    }
}
