package se.tortevio.pricerlabel.driver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A symbol of a segment label, lit as a whole. Any value but empty, "0" and "false" lights it.
 */
public class BooleanField extends DeviceField {

    public BooleanField(SegmentFieldName name, int[] segments) {
        super(name, null, Collections.singletonList(segments));
    }

    @Override
    public List<Integer> getBits(String value, DeviceFile deviceFile) {
        List<Integer> bits = new ArrayList<>();
        if (value.isEmpty() || "0".equals(value) || "false".equalsIgnoreCase(value)) {
            return bits;
        }
        for (int segment : activateAll()) {
            bits.add(segment);
        }
        return bits;
    }
}
