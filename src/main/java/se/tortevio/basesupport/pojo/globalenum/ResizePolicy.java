/*
 * Enum with an id for each policy; resolve maps an id from the public APIs back to a constant by
 * searching values().
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * How a posted image is fitted to the label: left as it is or scaled keeping its aspect ratio.
 * The public APIs give it by id.
 */
public enum ResizePolicy {
    NO_RESIZE(0),
    MAINTAIN_ASPECT_RATIO(1);

    private final int id;

    ResizePolicy(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * @throws IllegalArgumentException for an id no policy has
     */
    public static ResizePolicy resolve(int id) {
        // Example: resolve(1) gives MAINTAIN_ASPECT_RATIO; an unknown id such as 2 throws
        // IllegalArgumentException.
        for (ResizePolicy policy : values()) {
            if (policy.id == id) {
                return policy;
            }
        }
        throw new IllegalArgumentException("Unknown resize policy: " + id);
    }
}
