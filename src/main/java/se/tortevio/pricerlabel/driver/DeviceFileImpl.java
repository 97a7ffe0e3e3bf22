package se.tortevio.pricerlabel.driver;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import se.tortevio.esl.driver.SegmentFont;

/**
 * A device file built from its fields. Segment n is bit n % 8 of byte n / 8, and the segment count
 * is rounded up to whole bytes.
 */
public class DeviceFileImpl implements DeviceFile {

    public static final int[] MASK_VALUES = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80};

    @Getter
    private final String name;
    private final Map<SegmentFieldName, DeviceField> fields = new LinkedHashMap<>();
    private final Map<String, SegmentFont> fonts;
    private final int segments;

    public DeviceFileImpl(String name, Collection<DeviceField> deviceFields, Map<String, SegmentFont> fonts) {
        this.name = name;
        this.fonts = fonts;
        int highest = -1;
        for (DeviceField field : deviceFields) {
            fields.put(field.getName(), field);
            for (int bit : field.activateAll()) {
                highest = Math.max(highest, bit);
            }
        }
        this.segments = (highest / 8 + 1) * 8;
    }

    @Override
    public Map<SegmentFieldName, DeviceField> getAllDeviceFields() {
        return Collections.unmodifiableMap(fields);
    }

    @Override
    public int getSegments() {
        return segments;
    }

    @Override
    public SegmentFont getFont(String fontName) {
        return fonts.get(fontName);
    }
}
