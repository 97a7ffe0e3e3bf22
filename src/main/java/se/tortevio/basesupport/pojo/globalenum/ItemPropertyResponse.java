/*
 * Enum of outcomes for item property changes: two for success and four for refused or failed
 * requests.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * Result of saving or removing item properties.
 */
public enum ItemPropertyResponse {
    UPDATED_SUCCESSFULLY,
    REMOVED_SUCCESSULLY,
    PROPERTY_NOT_FOUND,
    ILLEGAL_TO_REMOVE_SYSTEM_DEFAULT_PROPERTY,
    ERROR_TRYING_TO_REMOVE_ITEM_PROPERTY_IN_USE,
    INTERNAL_ERROR;
}
