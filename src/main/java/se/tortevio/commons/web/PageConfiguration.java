/*
 * Read-only view of the settings of one field on one page; its Type is saved by constant name, and
 * getOrder may be null.
 */
package se.tortevio.commons.web;

/**
 * One field shown on a web page: its name, page, value type, and whether it is visible, comes
 * from the item and may be edited.
 */
public interface PageConfiguration {

    /**
     * The type of the field's value, stored by its name.
     */
    enum Type {
        /**
         * Stored values are read back by constant name, so renaming a constant leaves old stored
         * names unreadable.
         */
        STRING, PRICE, DATETIME, POSITION
    }

    String getName();

    String getPageName();

    Type getType();

    boolean isVisible();

    boolean isItemData();

    boolean isEditable();

    /** The field's place on the page; null when unsorted. */
    Integer getOrder();
}
