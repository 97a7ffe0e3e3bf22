/*
 * Answers lookups by numeric type or by barcode: capabilities, default driver, feature checks and
 * whether a type is supported. The abstract reader derives the barcode and default-driver forms
 * from the numeric capabilities lookup.
 */
package se.tortevio.esl.type;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

/**
 * Answers what a label type can do, from the drivers loaded at start.
 */
public interface DeviceCapabilityReader {

    DeviceCapabilities getDeviceCapabilities(int eslType);

    DeviceCapabilities getDeviceCapabilities(ValidESLBarcode barcode);

    EslDriverType getDefaultDriver(int eslType);

    EslDriverType getDefaultDriver(ValidESLBarcode barcode);

    boolean hasFeature(EslFeature feature, ValidESLBarcode barcode);

    boolean isDeviceTypeSupported(ValidESLBarcode barcode);
}
