/*
 * Only two turns exist: getRotation returns either 0 or 180, never 90 or 270.
 */
package se.tortevio.serverapi.enums;

/**
 * How a field is turned on the label; getRotation() gives the angle in degrees.
 */
public enum ESLOrientation {
    DEGREES_0(0),
    DEGREES_180(180);

    private final int rotation;

    ESLOrientation(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }
}
