/*
 * Holds the corners in order and a floor of its own, kept apart from the floor that each corner
 * carries.
 */
package se.tortevio.commons.shapes;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A closed shape on one floor, given by its corners in order.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Polygon {

    private List<Position> positions = new ArrayList<>();

    private int floor;
}
