package se.tortevio.pricerlabel.driver;

import java.util.Map;

import se.tortevio.esl.driver.SegmentFont;

/**
 * The layout of a segment label: its fields and how many segments it has in all.
 */
public interface DeviceFile {

    Map<SegmentFieldName, DeviceField> getAllDeviceFields();

    /**
     * The number of segments, a multiple of 8.
     */
    int getSegments();

    SegmentFont getFont(String fontName);
}
