/*
 * Each constant holds its license id, a read-only map of the features it brings along, and an
 * expiry flag. The constructor builds the map from the varargs. resolve and isMember find
 * constants by id, so ids read from a license map onto the constants here. getFeatureDependencies
 * exposes the map to code that expands a license's features.
 */
package se.tortevio.license;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A licensed feature, named in a license by its id. A feature can bring other features with it:
 * a license holding a feature also holds each of its dependencies at the value given here. A
 * feature that will expire stops counting once its license has expired.
 */
public enum LicenseFeature {
    FEATURE_BASE_STATIONS("FEATURE_BASE_STATIONS"),
    FEATURE_ATTENTION_GRABBER("FEATURE_ATTENTION_GRABBER"),
    FEATURE_CLICK_AND_COLLECT("FEATURE_CLICK_AND_COLLECT"),
    FEATURE_SMART_POSTER("FEATURE_SMART_POSTER"),
    FEATURE_TASK_MANAGEMENT("FEATURE_TASK_MANAGEMENT"),
    FEATURE_PARTNER_API_4_7("FEATURE_PARTNER_API_4_7"),
    FEATURE_PARTNER_API_5_0("FEATURE_PARTNER_API_5_0"),
    FEATURE_DEVELOPER_FUNCTIONALITY("FEATURE_DEVELOPER_FUNCTIONALITY"),
    HIDDEN_FEATURE_API_LINK("HIDDEN_FEATURE_API_LINK"),
    HIDDEN_FEATURE_API_SMART_FLASH("HIDDEN_FEATURE_API_SMART_FLASH"),
    HIDDEN_FEATURE_CLOUD_ITEMS("HIDDEN_FEATURE_CLOUD_ITEMS"),
    HIDDEN_FEATURE_GEO_MAP_CLOUD("HIDDEN_FEATURE_GEO_MAP_CLOUD"),
    HIDDEN_FEATURE_UPDATE_SPEED("HIDDEN_FEATURE_UPDATE_SPEED"),
    /**
     * The only constant with dependencies. Holding it also yields HIDDEN_FEATURE_API_LINK and
     * HIDDEN_FEATURE_API_SMART_FLASH, each with value 1.
     */
    FEATURE_EXTENDED_FUNCTIONALITY("FEATURE_EXTENDED_FUNCTIONALITY", HIDDEN_FEATURE_API_LINK, HIDDEN_FEATURE_API_SMART_FLASH);

    private final String id;

    private final Map<LicenseFeature, Long> featureDependencies;

    private final boolean willExpire;

    /**
     * Every dependency is given the value 1. A dependency listed twice keeps a single entry.
     */
    LicenseFeature(String id, LicenseFeature... dependencies) {
        this.id = id;
        Map<LicenseFeature, Long> map = new HashMap<>();
        for (LicenseFeature dependency : dependencies) {
            map.put(dependency, 1L);
        }
        // Wrapped read-only, so callers cannot change the map that every user of the enum constant
        // shares.
        this.featureDependencies = Collections.unmodifiableMap(map);
        // No constructor takes the flag, so every constant gets true.
        this.willExpire = true;
    }

    public String getId() {
        return id;
    }

    public Map<LicenseFeature, Long> getFeatureDependencies() {
        return featureDependencies;
    }

    public boolean isWillExpire() {
        return willExpire;
    }

    /**
     * True exactly when resolve finds a constant, so unknown or null ids give false.
     */
    public static boolean isMember(String id) {
        return resolve(id) != null;
    }

    /**
     * Returns the feature with the given id, or null when no feature has it.
     */
    public static LicenseFeature resolve(String id) {
        // A linear search over all constants. A null id gives null, because equals(null) is false
        // for every constant's id.
        for (LicenseFeature feature : values()) {
            if (feature.id.equals(id)) {
                return feature;
            }
        }
        return null;
    }
}
