/*
 * Holds a 2D coordinate as whole thousandths, exposes it as floats or a vector, and orders points
 * by x and then y for the hull sort.
 */
package se.tortevio.esl.articlegroups.math;

import java.beans.ConstructorProperties;

import org.jscience.mathematics.vector.Float64Vector;

// Coordinates are stored as long values in thousandths
public class Point implements Comparable<Point> {

    long x;
    long y;

    @Override
    public int compareTo(Point o) {
        if (this.x == o.x) {
            // Ties on x fall back to y, so (2,5) sorts before (2,7), which sorts before (3,0).
            return (int) (this.y - o.y);
        } else {
            return (int) (this.x - o.x);
        }
    }

    @Override
    public String toString() {
        return "(" + this.getX() + "," + this.getY() + ")";
    }

    // Stored coordinates are divided by 1000
    public float getX() {
        return x / 1000f;
    }

    public float getY() {
        return y / 1000f;
    }

    public Float64Vector toVector() {
        return Float64Vector.valueOf(getX(), getY());
    }

    @ConstructorProperties({"x","y"})
    public Point(long x, long y) {
        this.x = x;
        this.y = y;
    }

}
