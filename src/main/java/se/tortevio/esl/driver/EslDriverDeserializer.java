/*
 * Builds an EslDriverType from a driver json entry in two passes. First Jackson binds every plain
 * property to a JsonEslDriverType. Then the features object is read by hand, and each feature's
 * first revision is expanded into the list of revisions that have it. The constructor fixes the
 * revision order, so every entry read by one instance uses the same order.
 */
package se.tortevio.esl.driver;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import se.tortevio.esl.esltype.JsonEslDriverType;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;

/**
 * Reads a driver json entry. In the entry each feature names the first hardware revision that has
 * it, e.g. {@code "features": {"FLASHING_LED": "B"}}; the driver gets that revision and all later
 * ones. Revisions run A to Z, or, with zIsFirst, Z and then A to Y.
 */
public class EslDriverDeserializer {

    private static final String FEATURES = "features";

    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final List<String> revisionOrder = new ArrayList<>();

    public EslDriverDeserializer(boolean zIsFirst) {
        if (zIsFirst) {
            revisionOrder.add("Z");
        }
        // Adds the 26 letters in order. With zIsFirst, Z is already in the list and is skipped
        // here, which gives Z, A, B, ..., Y.
        for (char c = 'A'; c <= 'Z'; c++) {
            if (!zIsFirst || c != 'Z') {
                revisionOrder.add(String.valueOf(c));
            }
        }
    }

    public EslDriverType getDriver(InputStream input) throws IOException {
        JsonNode root = mapper.readTree(input);
        if (root == null || !root.isObject()) {
            throw new IOException("Driver entry is not a json object");
        }
        // Features are taken out of the tree before binding, so the driver's features come only
        // from the expanded lists and never from the single letters in the json. remove returns
        // null when the entry has no features.
        JsonNode featureNode = ((ObjectNode) root).remove(FEATURES);
        JsonEslDriverType driver = mapper.treeToValue(root, JsonEslDriverType.class);
        if (featureNode != null) {
            Map<EslFeature, List<String>> features = new EnumMap<>(EslFeature.class);
            Iterator<Map.Entry<String, JsonNode>> it = featureNode.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> entry = it.next();
                EslFeature feature;
                try {
                    // A key must match an EslFeature constant exactly, including case.
                    feature = EslFeature.valueOf(entry.getKey());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown feature in driver: " + entry.getKey(), e);
                }
                features.put(feature, revisionsFrom(entry.getValue().asText()));
            }
            driver.setFeatures(features);
        }
        return driver;
    }

    private List<String> revisionsFrom(String firstRevision) throws IOException {
        // A lowercase letter is not in the order and fails here. So does a numeric json value,
        // which reads as its digits.
        int start = revisionOrder.indexOf(firstRevision);
        if (start < 0) {
            throw new IOException("Unknown hardware revision in driver: " + firstRevision);
        }
        // Example: without zIsFirst, B is at index 1 and gives B through Z, 25 revisions. With
        // zIsFirst, B is at index 2 and gives B through Y. The copy keeps the result separate from
        // revisionOrder, since subList is only a view.
        return new ArrayList<>(revisionOrder.subList(start, revisionOrder.size()));
    }
}
