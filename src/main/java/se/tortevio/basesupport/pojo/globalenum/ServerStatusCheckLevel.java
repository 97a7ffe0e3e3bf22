/*
 * Enum with a single level, SIMPLE, whose id is 0; resolve maps an id from the API to it.
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * How thoroughly isAlive checks the server. The public APIs give it by id.
 */
public enum ServerStatusCheckLevel {
    SIMPLE(0);

    private final int id;

    ServerStatusCheckLevel(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * @throws IllegalArgumentException for an id no level has
     */
    public static ServerStatusCheckLevel resolve(int id) {
        // Any id other than 0 throws IllegalArgumentException, since no other level exists.
        for (ServerStatusCheckLevel level : values()) {
            if (level.id == id) {
                return level;
            }
        }
        throw new IllegalArgumentException("Unknown server status check level: " + id);
    }
}
