package se.tortevio.esl.articlegroups.math;

import org.jscience.mathematics.vector.Float64Vector;

// Oriented rectangle: center, unit axes, half extents along each axis and area.
public class Rectangle {

    /**
     * Mutable holder that BoundingBoxUtil updates in place; area keeps the unclamped size.
     */
    public Float64Vector center;
    public Float64Vector[] axis = new Float64Vector[2];
    public double[] extent = new double[2];
    public double area;

}
