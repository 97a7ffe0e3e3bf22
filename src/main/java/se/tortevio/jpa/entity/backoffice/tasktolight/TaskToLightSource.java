/*
 * The two origins of a list, stored by name in the list's SOURCE column.
 */
package se.tortevio.jpa.entity.backoffice.tasktolight;

/**
 * Where a task-to-light list was created. The API sends the ordinal.
 */
public enum TaskToLightSource {
    API,
    MERCHANDISING
}
