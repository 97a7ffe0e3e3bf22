/*
 * Enum of label states with stored ids and status keys; ESLSubset also uses the ids to build its
 * PLSTATE conditions.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * State of a label, stored in PRICERLABEL.PLSTATE by id. Each state is counted on the server
 * status page under its key.
 */
public enum ESLState {
    OK(0, ServerStatusKey.STATE_OK),
    WAITING_FOR_UPDATE(1, ServerStatusKey.STATE_WFU),
    ROAMING(2, ServerStatusKey.STATE_ROAMING),
    FAILED(3, ServerStatusKey.STATE_FAIL);

    /**
     * Changing an id changes both what stored rows mean and the SQL that ESLSubset builds, since
     * both read getId.
     */
    private final int id;
    private final ServerStatusKey key;

    ESLState(int id, ServerStatusKey key) {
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
    public static ESLState getState(int id) {
        // Example: getState(2) gives ROAMING; getState(4) throws IllegalArgumentException.
        for (ESLState state : values()) {
            if (state.id == id) {
                return state;
            }
        }
        throw new IllegalArgumentException("Unknown ESL state id: " + id);
    }
}
