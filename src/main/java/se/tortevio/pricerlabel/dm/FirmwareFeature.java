/*
 * Holds firmware version thresholds and checks a label's stored firmware version against one of
 * them.
 */
package se.tortevio.pricerlabel.dm;

import se.tortevio.basesupport.pojo.globalenum.FirmwareState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.pricerlabel.service.PricerLabelPersistentPropertiesService;

public class FirmwareFeature {
    public static final int FIRMWARE_2096 = 2096;
    public static final int FIRMWARE_4640 = 4640;
    public static final int FIRMWARE_4352 = 0x1100;
    public static final int FIRMWARE_4608 = 0x1200;
    public static final int FIRMWARE_4112 = 0x1010;
    public static final int FIRMWARE_4912 = 0x1330;
    /**
     * Versions at or above this value fail every check.
     */
    public static final int FIRMWARE_LIMIT = 0xA000;

    /**
     * True only when the firmware state is not UNKNOWN and the version lies in [required, 0xA000).
     * With required FIRMWARE_4352 (0x1100), version 0x1200 passes but 0xA001 fails even though it
     * is larger. The service is fetched from the application context on each call.
     */
    public static boolean isFirmwareAtLeast(int requiredFirmwareVersion, ValidESLBarcode barcode) {
        PricerLabelPersistentPropertiesService persistentProperties = PricerApplicationContextHolder.getBean(PricerLabelPersistentPropertiesService.class);
        int actualFirmwareVersion = persistentProperties.getFirmwareVersion(barcode);

        return persistentProperties.getFirmwareState(barcode) != FirmwareState.UNKNOWN &&
                (actualFirmwareVersion < FIRMWARE_LIMIT && actualFirmwareVersion >= requiredFirmwareVersion);
    }
}
