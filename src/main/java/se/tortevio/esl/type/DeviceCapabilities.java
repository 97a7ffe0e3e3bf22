/*
 * Bundles a label type's loaded data. Everything is fixed at construction except the map of
 * extended drivers keyed by hardware revision, which the setter replaces. getDriver falls back to
 * the default driver for revisions missing from the map. The feature check asks every driver with
 * no barcode. The arrays, lists and maps are stored as given, not copied.
 */
package se.tortevio.esl.type;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import se.tortevio.esl.driver.FieldProperties;
import se.tortevio.pricerlabel.driver.DeviceFile;

/**
 * Everything loaded for one label type: its default driver, the drivers of its hardware
 * revisions, the segment fields, the picture and layout of the label, the device file and the
 * firmware images.
 */
@Getter
public class DeviceCapabilities {

    private final EslDriverType defaultDriver;
    private final List<FieldProperties> fieldProperties;
    private final byte[] image;
    private final byte[] xml;
    private final DeviceFile deviceFile;
    private final Map<EslFirmwareVersion, byte[]> firmwares;
    @Setter
    private Map<Byte, EslDriverType> extendedDrivers = new HashMap<>();

    public DeviceCapabilities(EslDriverType defaultDriver, List<FieldProperties> fieldProperties, byte[] image, byte[] xml,
                              DeviceFile deviceFile, Map<EslFirmwareVersion, byte[]> firmwares) {
        this.defaultDriver = defaultDriver;
        this.fieldProperties = fieldProperties;
        this.image = image;
        this.xml = xml;
        this.deviceFile = deviceFile;
        this.firmwares = firmwares;
    }

    public boolean hasExtendedDriver(byte hwRevision) {
        return extendedDrivers.containsKey(hwRevision);
    }

    /**
     * Whether the default driver or the driver of any hardware revision has the feature.
     */
    public boolean hasFeatureOnAnyHardwareRevision(EslFeature feature) {
        // The default driver is asked first, so the extended drivers are scanned only when it
        // lacks the feature.
        if (defaultDriver.hasFeature(feature, null)) {
            return true;
        }
        return extendedDrivers.values().stream().anyMatch(d -> d.hasFeature(feature, null));
    }

    /**
     * The driver of the hardware revision, or the default driver when the revision has none.
     */
    public EslDriverType getDriver(byte hwRevision) {
        // The byte key is boxed for the lookup. A revision mapped to null also falls back to the
        // default driver.
        EslDriverType driver = extendedDrivers.get(hwRevision);
        return driver != null ? driver : defaultDriver;
    }
}
