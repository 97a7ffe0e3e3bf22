/*
 * Names the groups web UI settings fall into; a category is stored as its constant name and read
 * back with valueOf.
 */
package se.tortevio.commons.web;

/**
 * The group a web UI configuration belongs to. It is stored by its name.
 */
public enum ConfigurationCategory {
    /** How item ids typed in the UI are cleaned up. */
    ITEM_ID,
    /** How items are searched for. */
    ITEM_SEARCH;

    /**
     * The name the category is stored under; ConfigurationCategory.valueOf reads it back.
     */
    public String getName() {
        return name();
    }
}
