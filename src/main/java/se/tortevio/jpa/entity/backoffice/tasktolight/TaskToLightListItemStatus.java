/*
 * Two item states. The item table stores them by name, while the API uses the ordinal.
 */
package se.tortevio.jpa.entity.backoffice.tasktolight;

/**
 * Status of one item of a task-to-light list: UNKNOWN until the item is worked through, DONE
 * after. The API sends the ordinal.
 */
public enum TaskToLightListItemStatus {
    UNKNOWN,
    DONE
}
