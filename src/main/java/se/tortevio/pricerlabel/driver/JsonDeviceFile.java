package se.tortevio.pricerlabel.driver;

import java.util.List;
import java.util.Map;

import se.tortevio.esl.driver.SegmentFont;

/**
 * A device file read from the json entry of a driver file.
 */
public class JsonDeviceFile extends DeviceFileImpl {

    public JsonDeviceFile(String name, List<DeviceField> deviceFields, Map<String, SegmentFont> fonts) {
        super(name, deviceFields, fonts);
    }
}
