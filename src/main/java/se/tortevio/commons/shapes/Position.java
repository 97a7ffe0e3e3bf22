/*
 * The coordinates are doubles and the floor is an int; the equals method Lombok generates compares
 * all three exactly.
 */
package se.tortevio.commons.shapes;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A point on a floor of the store.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Position {

    private double x;

    private double y;

    private int floor;
}
