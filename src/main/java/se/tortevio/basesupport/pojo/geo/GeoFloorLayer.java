/*
 * Serializable pair of a java.awt Point and Dimension. The fields hold mutable AWT objects, and
 * the getters and setters share those objects with their callers.
 */
package se.tortevio.basesupport.pojo.geo;

import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A rectangle of a floor: its corner and its size.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GeoFloorLayer implements Serializable {
    private static final long serialVersionUID = 1L;

    private Point position;
    private Dimension size;

    public GeoFloorLayer(int x, int y, int width, int height) {
        // Delegates to the all-arguments constructor, position first and size second.
        this(new Point(x, y), new Dimension(width, height));
    }
}
