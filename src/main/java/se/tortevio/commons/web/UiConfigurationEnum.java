/*
 * Lists the built-in UI settings together with their defaults. Each constant passes its category,
 * its key and any default strings to the constructor, which fixes them once as a list. getValue
 * hands out a fresh copy on every call, so callers may change what they get without touching the
 * default.
 */
package se.tortevio.commons.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The web UI settings the server itself reads. Each constant is also the setting's default, used
 * while nothing is stored for its key.
 */
public enum UiConfigurationEnum implements UiConfiguration {
    /** Alternating pattern and replacement applied to typed item ids. */
    ITEM_ID_FILTERS(ConfigurationCategory.ITEM_ID, "ITEM_ID_FILTERS"),
    /** Alternating rule and length for padding item ids with leading zeros. */
    PAD_WITH_LEADING_ZEROS(ConfigurationCategory.ITEM_ID, "PAD_WITH_LEADING_ZEROS"),
    /** "true" when leading zeros are cut from item ids. */
    TRUNCATE_LEADING_ZEROS(ConfigurationCategory.ITEM_ID, "TRUNCATE_LEADING_ZEROS", "false"),
    /** Item properties that are searched too when no item has the id. */
    SUPPLEMENTARY_ITEM_SEARCH(ConfigurationCategory.ITEM_SEARCH, "SUPPLEMENTARY_ITEM_SEARCH");

    private final ConfigurationCategory category;
    private final String key;
    private final List<String> defaultValue;

    /**
     * The varargs make defaults optional: ITEM_ID_FILTERS gets an empty list, and
     * TRUNCATE_LEADING_ZEROS gets the one-element list ["false"].
     */
    UiConfigurationEnum(ConfigurationCategory category, String key, String... defaultValue) {
        this.category = category;
        this.key = key;
        this.defaultValue = Arrays.asList(defaultValue);
    }

    @Override
    public ConfigurationCategory getCategory() {
        return category;
    }

    @Override
    public String getKey() {
        return key;
    }

    /**
     * A copy of the default values.
     */
    @Override
    public List<String> getValue() {
        // Copied on every call because the Arrays.asList list is shared by all callers and cannot
        // grow.
        return new ArrayList<>(defaultValue);
    }
}
