/*
 * Turns a device file's json into the DeviceField list for one label type, in file order. Each
 * field becomes either a BooleanField with a flat segment list or a text DeviceField with one
 * segment list per character position. The fonts map must be loaded first, but it is only checked
 * for the font name that a text field refers to.
 */
package se.tortevio.esl.driver;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import se.tortevio.pricerlabel.driver.BooleanField;
import se.tortevio.pricerlabel.driver.DeviceField;
import se.tortevio.pricerlabel.driver.SegmentFieldNameImpl;

/**
 * Reads a device file json entry:
 * {@code {"fields": [{"name": "mainprice", "font": "7seg", "positions": [[0,1,2,3,4,5,6], ...]},
 * {"name": "promo", "type": "boolean", "segments": [40]}]}}. A text field's font must be loaded.
 */
public class EslDeviceFileDeserializer {

    private final ObjectMapper mapper = new ObjectMapper();

    public List<DeviceField> loadDeviceFile(InputStream input, Map<String, SegmentFont> fonts) throws IOException {
        JsonNode root = mapper.readTree(input);
        // Empty input, or a root without a fields array, ends the load here before any field is
        // read.
        if (root == null || !root.path("fields").isArray()) {
            throw new IOException("Device file has no fields array");
        }
        List<DeviceField> result = new ArrayList<>();
        for (JsonNode field : root.get("fields")) {
            String name = field.path("name").asText(null);
            if (name == null) {
                throw new IOException("Device file field without name");
            }
            // Only the exact type "boolean" makes an on/off field; any other type, or no type at
            // all, makes a text field.
            if ("boolean".equals(field.path("type").asText())) {
                result.add(new BooleanField(new SegmentFieldNameImpl(name), toInts(field.path("segments"))));
            } else {
                String font = field.path("font").asText(null);
                // A text field without a font key looks up null, which fails unless the map holds
                // a null key.
                if (!fonts.containsKey(font)) {
                    throw new IOException("Field " + name + " uses font " + font + " which is not loaded");
                }
                List<int[]> positions = new ArrayList<>();
                for (JsonNode position : field.path("positions")) {
                    positions.add(toInts(position));
                }
                result.add(new DeviceField(new SegmentFieldNameImpl(name), font, positions));
            }
        }
        return result;
    }

    /**
     * A missing array reads as size zero, so an absent segments or positions entry yields an empty
     * array. A non-numeric element becomes 0 through asInt.
     */
    private static int[] toInts(JsonNode array) {
        int[] result = new int[array.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.get(i).asInt();
        }
        return result;
    }
}
