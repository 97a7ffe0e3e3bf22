package se.tortevio.esl.articlegroups.math;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jscience.mathematics.vector.Float64Vector;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.commons.shapes.Polygon;
import se.tortevio.commons.shapes.Position;

/**
 * Finds the minimum-area rectangle around a set of points by trying each convex hull edge as one
 * side of the box. The smallest enclosing rectangle always has a side on a hull edge.
 */
@Service("BoundingBox")
public class BoundingBoxUtil {

    private static final Logger log = LogManager.getLogger(BoundingBoxUtil.class);

    @Autowired
    private ConvexHull convexHull;

    /**
     * points must be non-empty, or hull.get(0) fails. Coordinates are in readable units, not
     * thousandths. Returns four corners on the given floor.
     */
    public Polygon createBoundingBox(List<Point> points, int floor) {
        // Rotating Calipers

        // We will create a convex hull of the points, and work with that
        // from now on.

        // Convex hull
        final List<Point> hull = convexHull.calculateHull(points);

        // Rotating calipers are used to find the smallest
        // bounding box for convex hull.

        // The smallest area seen so far
        final Rectangle smallest = new Rectangle();
        // Start with default values
        smallest.center = hull.get(0).toVector();
        // These defaults survive only when every hull edge has zero length, for example a single
        // point. The result is then a 2 by 2 square centered on it.
        smallest.axis[0] = Float64Vector.valueOf(1, 0);
        smallest.axis[1] = Float64Vector.valueOf(0, 1);
        smallest.extent[0] = 1;
        smallest.extent[1] = 1;
        smallest.area = Double.MAX_VALUE;

        int edgeStartIndex = hull.size() -1;
        for (int edgeEndIndex = 0; edgeEndIndex < hull.size(); edgeEndIndex++) {
            final Float64Vector edgeStart = hull.get(edgeStartIndex).toVector();
            final Float64Vector edgeEnd = hull.get(edgeEndIndex).toVector();

            // Edge along convex hull
            Float64Vector edge = edgeEnd.minus(edgeStart);

            // Skip edges of (almost) zero length
            if (edge.normValue() < 1e-8) {
                edgeStartIndex = edgeEndIndex;
                continue;
            }

            // Edge direction as unit vector
            Float64Vector edgeDirection = edge.times(edge.norm().inverse());
            // Edge normal
            Float64Vector edgeNormal = Float64Vector.valueOf(-edgeDirection.getValue(1), edgeDirection.getValue(0));

            // Storing outer points along each vector

            double minCaliperA = Double.MAX_VALUE;
            double maxCaliperA = Double.MIN_VALUE;
            double maxCaliperB = Double.MIN_VALUE;

            for (Point p : hull) {
                final Float64Vector point = p.toVector();               // For convenience, we will extract the vector
                final Float64Vector vectorFromEdgeStart = point.minus(edgeStart);

                final double projectionA = vectorFromEdgeStart.times(edgeDirection).doubleValue();
                if (projectionA < minCaliperA) {
                    minCaliperA = projectionA;
                }
                if (projectionA > maxCaliperA ) {
                    maxCaliperA = projectionA;
                }

                final double projectionB = vectorFromEdgeStart.times(edgeNormal).doubleValue();
                if (projectionB > maxCaliperB) {
                    maxCaliperB = projectionB;
                }
            }

            // Width along the edge times height along the normal. For example, projections from -1
            // to 3 with height 2 give area 8, and the center lies 1 along the edge and 1 along the
            // normal.
            double area = (maxCaliperA - minCaliperA) * maxCaliperB;
            if (area < smallest.area) {
                smallest.center = edgeStart.plus(edgeDirection.times((minCaliperA + maxCaliperA) / 2)).plus(edgeNormal.times(maxCaliperB / 2d));
                smallest.axis[0] = edgeDirection;
                smallest.axis[1] = edgeNormal;
                // Keep each extent at least 1, so the box never has zero size.
                smallest.extent[0] = Math.max(1d, (maxCaliperA - minCaliperA) / 2d);
                smallest.extent[1] = Math.max(1d,  maxCaliperB / 2d);
                smallest.area = area;
            }
            edgeStartIndex = edgeEndIndex;
        }

        // Corners of the bounding box
        Float64Vector firstCorner =
                smallest.center.plus(smallest.axis[0].times(smallest.extent[0])).minus(smallest.axis[1].times(smallest.extent[1]));
        Float64Vector secondCorner =
                smallest.center.plus(smallest.axis[0].times(smallest.extent[0])).plus(smallest.axis[1].times(smallest.extent[1]));
        Float64Vector thirdCorner =
                smallest.center.minus(smallest.axis[0].times(smallest.extent[0])).plus(smallest.axis[1].times(smallest.extent[1]));
        Float64Vector fourCorner =
                smallest.center.minus(smallest.axis[0].times(smallest.extent[0])).minus(smallest.axis[1].times(smallest.extent[1]));

        log.debug("L44791 : Bounding box: {},{},{},{}", firstCorner, secondCorner, thirdCorner, fourCorner);

        // Creating bounding box, adding floor.
        final List<Position> polygon = Arrays.asList(firstCorner, secondCorner, thirdCorner, fourCorner)
                .stream().map(corner -> new Position(corner.getValue(0), corner.getValue(1), floor))
                .collect(Collectors.toList());
        return new Polygon(polygon, floor);
    }

}
