/*
 * Immutable wrapper around one DeviceFile instance, set at construction and exposed by a Lombok
 * getter.
 */
package se.tortevio.eslconfig.configpojo;

import lombok.Getter;
import se.tortevio.pricerlabel.driver.DeviceFile;

/**
 * The device file of a segment label type.
 */
@Getter
public class DeviceFileInfo {

    private final DeviceFile deviceInstance;

    public DeviceFileInfo(DeviceFile deviceInstance) {
        this.deviceInstance = deviceInstance;
    }
}
