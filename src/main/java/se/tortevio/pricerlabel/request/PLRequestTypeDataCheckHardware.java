/*
 * Collects the hardware revisions that a multi-query request checks. These are the revisions named
 * by the keys of the device's firmware map and by the keys of its extended-driver map, minus any
 * forbidden ones, with duplicates removed and the highest revision first. The capabilities object
 * is kept alongside the list.
 */
package se.tortevio.pricerlabel.request;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import lombok.Data;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.EslFirmwareVersion;

@Data
public class PLRequestTypeDataCheckHardware extends PLRequestTypeDataMultiQuery {

    private final LinkedList<Byte> hardwareRevisions;
    private final DeviceCapabilities deviceCapabilities;

    public PLRequestTypeDataCheckHardware(DeviceCapabilities deviceCapabilities, Set<Byte> forbiddenHardware) {
        this.deviceCapabilities = deviceCapabilities;
        Set<Byte> allHardware = new HashSet<>();
        deviceCapabilities.getFirmwares().keySet()
                .stream()
                .map(EslFirmwareVersion::getHardwareRevision)
                .filter(hardware -> !forbiddenHardware.contains(hardware))
                .forEach(allHardware::add);
        deviceCapabilities.getExtendedDrivers().keySet()
                .stream()
                .filter(hardware -> !forbiddenHardware.contains(hardware))
                .forEach(allHardware::add);
        this.hardwareRevisions = new LinkedList<>(allHardware);
        // Byte ordering is signed, so a revision above 127 sorts below 0 and ends up last after
        // the reverse.
        Collections.sort(this.hardwareRevisions);
        Collections.reverse(this.hardwareRevisions);
    }
}
