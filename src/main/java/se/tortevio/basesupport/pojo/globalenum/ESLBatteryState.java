/*
 * Enum of label battery states, each with a stored id and the ServerStatusKey its count is shown
 * under; getState turns a stored id back into the constant.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * Battery state of a label, stored in PRICERLABEL.PLBATTERYSTATUS by id. Ids run from 0 without
 * gaps, since counters are kept in an array indexed by id.
 */
public enum ESLBatteryState {
    OK(0, ServerStatusKey.BATTERY_OK),
    LOW(1, ServerStatusKey.BATTERY_LOW),
    UNKNOWN(2, ServerStatusKey.BATTERY_UNKNOWN);

    /**
     * Example: LOW has id 1, so its counter sits at index 1; a new state must take the next id, 3,
     * to keep the array indexing dense.
     */
    private final int id;
    private final ServerStatusKey key;

    ESLBatteryState(int id, ServerStatusKey key) {
        this.id = id;
        this.key = key;
    }

    public int getId() {
        return id;
    }

    public ServerStatusKey getKey() {
        return key;
    }

    /**
     * @throws IllegalArgumentException for an id no state has
     */
    public static ESLBatteryState getState(int id) {
        for (ESLBatteryState state : values()) {
            if (state.id == id) {
                return state;
            }
        }
        throw new IllegalArgumentException("Unknown battery state id: " + id);
    }
}
