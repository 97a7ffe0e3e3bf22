/*
 * Enum with stored ids; getState maps an id back by searching values().
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * State of a label's LED keep-alive. Stored by id.
 */
public enum LedKeepAliveState {
    OK(0),
    REMOVAL_PENDING(1);

    private final int id;

    LedKeepAliveState(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * @throws IllegalArgumentException for an id no state has
     */
    public static LedKeepAliveState getState(int id) {
        // Example: getState(1) gives REMOVAL_PENDING; any id other than 0 or 1 throws
        // IllegalArgumentException.
        for (LedKeepAliveState state : values()) {
            if (state.id == id) {
                return state;
            }
        }
        throw new IllegalArgumentException("Unknown LED keep-alive state id: " + id);
    }
}
