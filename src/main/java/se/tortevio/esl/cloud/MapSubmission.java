/*
 * Holds the data sent with a store map: store UUID, API version, named images, map and widget
 * settings, and two hashes.
 */
package se.tortevio.esl.cloud;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class MapSubmission {

    private String storeUuid;
    private String apiVersion;
    private Map<String, byte[]> images;
    private String storeMap;
    private String widgetSettings;
    private byte[] storeHash;
    private byte[] mapWidgetBundleHash;
}
