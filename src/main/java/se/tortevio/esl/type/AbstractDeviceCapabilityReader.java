/*
 * Implements the barcode and default-driver lookups in terms of getDeviceCapabilities with an int,
 * which subclasses supply along with the loading methods. A barcode resolves through its type id,
 * and the default driver is read off the capabilities found.
 */
package se.tortevio.esl.type;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

/**
 * Reaches the capabilities of a barcode and the default drivers through the type id, so a
 * reader only has to look up types.
 */
public abstract class AbstractDeviceCapabilityReader implements DeviceCapabilityReaderInternal {

    @Override
    public DeviceCapabilities getDeviceCapabilities(ValidESLBarcode barcode) {
        return getDeviceCapabilities(barcode.getPLTypeId());
    }

    @Override
    public EslDriverType getDefaultDriver(int eslType) {
        return getDeviceCapabilities(eslType).getDefaultDriver();
    }

    @Override
    public EslDriverType getDefaultDriver(ValidESLBarcode barcode) {
        return getDefaultDriver(barcode.getPLTypeId());
    }
}
