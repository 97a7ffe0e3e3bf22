/*
 * Enum of roaming search levels with stored ids starting at 1 rather than 0; getRoamLevel maps a
 * stored id back to its level.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * How often a roaming label is searched for, from FAST to SLOW. Stored in PLROAMINFO.ROAMLEVEL by
 * id.
 */
public enum RoamLevel {
    FAST(1),
    NORMAL(2),
    SLOW(3);

    /**
     * Each id is one more than the ordinal, so stored values must go through getId and
     * getRoamLevel, never through ordinal().
     */
    private final int id;

    RoamLevel(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * @throws IllegalArgumentException for an id no level has
     */
    public static RoamLevel getRoamLevel(int id) {
        for (RoamLevel level : values()) {
            if (level.id == id) {
                return level;
            }
        }
        throw new IllegalArgumentException("Unknown roam level: " + id);
    }
}
