/*
 * Checks how ConversionUtil stores positions, shapes and strings as text. A position becomes a
 * GeoJSON Point whose coordinates are x, y and floor. Position text given as plain x/y/floor JSON
 * or as GeoJSON is normalised to that same form. Malformed text yields null instead of an
 * exception. A polygon becomes a GeoJSON ring, and stored strings restore to their input.
 */
package se.tortevio.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import se.tortevio.commons.shapes.Polygon;
import se.tortevio.commons.shapes.Position;

public class ConversionUtilTest {

    @Test
    public void positionRoundTripsThroughGeoJson() throws IOException {
        String stored = ConversionUtil.convertPosition(new Position(12.5, -3.25, 2));
        Position restored = ConversionUtil.restorePosition(stored);
        assertEquals(12.5, restored.getX(), 0.0);
        assertEquals(-3.25, restored.getY(), 0.0);
        assertEquals(2, restored.getFloor());
    }

    @Test
    public void positionTextIsNormalisedFromJsonOrGeoJsonAndRejectedOtherwise() throws IOException {
        String geo = ConversionUtil.convertPosition(new Position(1.0, 2.0, 0));
        // x and y are written as doubles and the floor as an integer, so (1, 2, 0) gives
        // [1.0,2.0,0].
        assertEquals("{\"type\":\"Point\",\"coordinates\":[1.0,2.0,0]}", geo);
        assertEquals(geo, ConversionUtil.convertPosition("{\"x\":1.0,\"y\":2.0,\"floor\":0}"));
        // A Point with only x and y gets floor 0, and its integer coordinates are written as
        // doubles.
        assertEquals(geo, ConversionUtil.convertPosition("{\"type\":\"Point\",\"coordinates\":[1,2]}"));
        // A non-numeric coordinate, a type other than Point, and text that is not JSON all return
        // null.
        assertNull(ConversionUtil.convertPosition("{\"type\":\"Point\",\"coordinates\":[1.0,\"two\"]}"));
        assertNull(ConversionUtil.convertPosition("{\"type\":\"LineString\",\"coordinates\":[1.0,2.0]}"));
        assertNull(ConversionUtil.convertPosition("1.0;2.0"));
    }

    @Test
    public void shapeIsAClosedGeoJsonRing() throws IOException {
        Polygon triangle = new Polygon(Arrays.asList(new Position(0, 0, 1), new Position(1, 0, 1), new Position(1, 1, 1)), 1);
        // The ring repeats its first vertex at the end, so three vertices give four coordinate
        // triples, each keeping floor 1.
        assertEquals("{\"type\":\"Polygon\",\"coordinates\":[[[0.0,0.0,1],[1.0,0.0,1],[1.0,1.0,1],[0.0,0.0,1]]]}",
                ConversionUtil.convertShape(triangle));
    }

    @Test
    public void storedStringsRoundTrip() throws IOException {
        String homeTrxList = "BS1|3:-40, BS2|1:-55";
        assertEquals(homeTrxList, ConversionUtil.restoreString(ConversionUtil.convertString(homeTrxList)));
        // A null stored value restores to null.
        assertNull(ConversionUtil.restoreString(null));
    }
}
