/*
 * Adds loading and listing to the reader. initialize loads the drivers and declares
 * IllegalArgumentException. The listing methods return every capability set, in full or for client
 * configuration, and the upgraded driver and font files. getExtendedDriver picks the driver of a
 * barcode's hardware revision.
 */
package se.tortevio.esl.type;

import java.io.File;
import java.util.Collection;
import java.util.List;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

/**
 * The server side of the reader: loading the drivers and reaching the driver of a label's
 * hardware revision.
 */
public interface DeviceCapabilityReaderInternal extends DeviceCapabilityReader {

    void initialize() throws IllegalArgumentException;

    Collection<DeviceCapabilities> getAllDeviceCapabilities();

    Collection<DeviceCapabilities> getAllDeviceCapabilitiesForClientConfiguration();

    List<File> getUpgradedDriversAndFonts();

    EslDriverType getExtendedDriver(ValidESLBarcode barcode);
}
