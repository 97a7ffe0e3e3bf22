/*
 * Two list states, plus a lookup that turns an incoming ordinal back into a constant.
 */
package se.tortevio.jpa.entity.backoffice.tasktolight;

/**
 * Status of a task-to-light list. The API sends the ordinal, so the order of the constants is part
 * of it.
 */
public enum TaskToLightListStatus {
    NEW,
    COMPLETED;

    /**
     * The constant with this ordinal, or null (no filter) for any number outside the range.
     */
    public static TaskToLightListStatus resolve(int ordinal) {
        // Example: 0 gives NEW and 1 gives COMPLETED. Both -1 and 2 give null instead of throwing
        // an index error.
        if (ordinal < 0 || ordinal >= values().length) {
            return null;
        }
        return values()[ordinal];
    }
}
