/*
 * Enum with a fixed stored id for each constant; resolve maps an id back by a linear search over
 * values().
 */
package se.tortevio.basesupport.pojo.globalenum;

/**
 * Kind of a stored label image: UnderProcessing until the label has confirmed it, then Latest.
 * Stored by id.
 */
public enum DmImageType {
    UnderProcessing(0),
    Latest(1);

    /**
     * Kept apart from the ordinal, so the stored number does not depend on the order of the
     * constants.
     */
    private final int id;

    DmImageType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * @throws IllegalArgumentException for an id no type has
     */
    public static DmImageType resolve(int id) {
        // Example: resolve(1) gives Latest; resolve(2) throws.
        for (DmImageType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown image type id: " + id);
    }
}
