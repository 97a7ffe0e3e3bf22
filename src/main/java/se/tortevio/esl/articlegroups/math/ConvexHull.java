package se.tortevio.esl.articlegroups.math;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Monotone chain hull computed on the integer thousandths, so turn tests are exact. The result
 * runs counterclockwise from the smallest (x, y) point, with no collinear points and no repeat of
 * the first point.
 */
@Service("ConvexHull")
public class ConvexHull {

    // 2D cross product of OA and OB vectors, i.e. z-component of their 3D cross product.
    // Returns a positive value, if OAB makes a counter-clockwise turn,
    // negative for clockwise turn, and zero if the points are collinear.
    private long cross(final Point o, final Point a, final Point b) {
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
    }

    // Andrew's monotone chain 2D convex hull algorithm

    public List<Point> calculateHull(Collection<Point> points) {
        if (points.size() > 1) {
            // Sort points
            final List<Point> sortedPoints = points.stream()
                    .sorted()
                    .collect(Collectors.toList());

            // Build lower hull
            final List<Point> upperList = new ArrayList<>();
            for (Point p : sortedPoints) {
                while (upperList.size() >= 2
                        && (cross(upperList.get(upperList.size() - 2), upperList.get(upperList.size() - 1), p) <= 0)) {
                    upperList.remove(upperList.size() - 1);
                }
                upperList.add(p);
            }

            // Build upper hull
            Collections.reverse(sortedPoints);
            final List<Point> lowerList = new ArrayList<>();
            for (Point p : sortedPoints) {
                while (lowerList.size() >= 2
                        && (cross(lowerList.get(lowerList.size() - 2), lowerList.get(lowerList.size() - 1), p) <= 0)) {
                    lowerList.remove(lowerList.size() - 1);
                }
                lowerList.add(p);
            }

            // Remove last entry of each list; it is the first entry of the other.
            upperList.remove(upperList.size() -1);
            lowerList.remove(lowerList.size() -1);

            // Join lists
            final ArrayList<Point> hull = new ArrayList<>();
            hull.addAll(upperList);
            hull.addAll(lowerList);

            return hull;
        } else {
            // Zero or one point is returned as a new list; an empty input gives an empty hull.
            return new ArrayList<>(points);
        }
    }

}
