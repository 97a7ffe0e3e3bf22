/*
 * Builds the list of firmware versions that a multi-query request checks. The list is a fixed
 * table of known versions merged with the versions the device reports, with duplicates removed and
 * the highest version first. The reported versions are also kept on their own, so the highest
 * version the device itself offers can be read back.
 */
package se.tortevio.pricerlabel.request;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

import lombok.Data;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.EslFirmwareVersion;

@Data
public class PLRequestTypeDataCheckFirmware extends PLRequestTypeDataMultiQuery {

    private static int[] knownFirmwares = {0xA000, 0x1330, 0x1200, 0x1000, 0x900, 0x810};
    private final LinkedList<Integer> firmwareVersions;
    private final Set<Integer> availableFirmwares;

    public PLRequestTypeDataCheckFirmware(DeviceCapabilities deviceCapabilities) {
        this.availableFirmwares = deviceCapabilities.getFirmwares().keySet()
                .stream()
                .map(EslFirmwareVersion::getFirmwareVersion)
                .collect(Collectors.toSet());
        // The set drops any version that appears both in the table and on the device before
        // sorting.
        Set<Integer> firmwareSet = new HashSet<>(Arrays.asList(ArrayUtils.toObject(knownFirmwares)));
        firmwareSet.addAll(availableFirmwares);
        this.firmwareVersions = new LinkedList<>(firmwareSet);
        // Sorting ascending and then reversing gives descending order: for example, a reported
        // {0x1400} yields [0xA000, 0x1400, 0x1330, ...].
        Collections.sort(this.firmwareVersions);
        Collections.reverse(this.firmwareVersions);
    }

    public Integer getMaxFirmwareVersion() {
        // Looks only at versions the device reports, not at the known table, and returns 0 when
        // the device reports none.
        return availableFirmwares.stream().max(Integer::compareTo).orElse(0);
    }
}
