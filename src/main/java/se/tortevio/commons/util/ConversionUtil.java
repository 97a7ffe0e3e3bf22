/*
 * Converts positions, shapes and free text to and from their stored text forms, using one shared
 * ObjectMapper and URL encoding. Positions go out through coordinates, which always writes x, y
 * and floor, and restorePosition reads them back, also accepting points without a floor. The
 * string form of convertPosition turns either accepted input into a GeoJSON point, so stored
 * values read back the same way.
 */
package se.tortevio.commons.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import se.tortevio.commons.shapes.Polygon;
import se.tortevio.commons.shapes.Position;

/**
 * Conversions between values and the text stored in the database.
 * <p>
 * Positions and shapes are stored as GeoJSON geometries whose coordinates are x, y and floor: a
 * position as {"type":"Point","coordinates":[12.5,3.25,1]}, a shape as a "Polygon" with one closed
 * ring. Free text lists (such as home transceiver lists) are stored URL encoded in UTF-8.
 */
public final class ConversionUtil {

    private static final String ENCODING = "UTF-8";
    private static final String POINT = "Point";
    private static final String POLYGON = "Polygon";
    /**
     * An ObjectMapper that is not reconfigured can be shared between threads, so one instance
     * serves all calls.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ConversionUtil() {
    }

    /**
     * The position as a GeoJSON point.
     */
    public static String convertPosition(Position position) throws JsonProcessingException {
        ObjectNode point = MAPPER.createObjectNode();
        point.put("type", POINT);
        point.set("coordinates", coordinates(position));
        return MAPPER.writeValueAsString(point);
    }

    /**
     * A position given as position JSON ({"x":..,"y":..,"floor":..}) or as a GeoJSON point,
     * rewritten as a GeoJSON point; null when it is neither.
     */
    public static String convertPosition(String value) {
        if (value == null) {
            return null;
        }
        try {
            // By default Jackson rejects unknown properties, so a GeoJSON point with type and
            // coordinates fails here and is tried as a point below. JsonProcessingException is an
            // IOException, which is why the catch takes it.
            return convertPosition(MAPPER.readValue(value, Position.class));
        } catch (IOException positionFailure) {
            try {
                return convertPosition(restorePosition(value));
            } catch (IOException geoFailure) {
                return null;
            }
        }
    }

    /**
     * Reads a GeoJSON point. A point without a third coordinate is on floor 0.
     *
     * @throws IOException when the text is not a GeoJSON point
     */
    public static Position restorePosition(String value) throws IOException {
        if (value == null) {
            throw new IOException("No position");
        }
        JsonNode point = MAPPER.readTree(value);
        JsonNode coordinates = point == null ? null : point.get("coordinates");
        // Each check guards the reads below: x and y must both be numbers, and a third coordinate,
        // when present, must be one too.
        if (point == null || !POINT.equals(point.path("type").asText()) || coordinates == null || !coordinates.isArray()
                || coordinates.size() < 2 || !coordinates.get(0).isNumber() || !coordinates.get(1).isNumber()
                || (coordinates.size() > 2 && !coordinates.get(2).isNumber())) {
            throw new IOException("Not a position: " + value);
        }
        // asInt truncates, so a floor written as 1.7 is read as floor 1; coordinates past the
        // third are ignored.
        int floor = coordinates.size() > 2 ? coordinates.get(2).asInt() : 0;
        return new Position(coordinates.get(0).asDouble(), coordinates.get(1).asDouble(), floor);
    }

    /**
     * The shape as a GeoJSON polygon; the ring is closed by repeating its first corner.
     */
    public static String convertShape(Polygon polygon) throws JsonProcessingException {
        ArrayNode ring = MAPPER.createArrayNode();
        // Only corner coordinates are written, so the polygon's own floor field is not part of the
        // text.
        for (Position corner : polygon.getPositions()) {
            ring.add(coordinates(corner));
        }
        if (!polygon.getPositions().isEmpty()) {
            // This closes the ring: corners A, B, C are written as [A, B, C, A], and a polygon
            // with no corners gives an empty ring.
            ring.add(coordinates(polygon.getPositions().get(0)));
        }
        ObjectNode shape = MAPPER.createObjectNode();
        shape.put("type", POLYGON);
        shape.putArray("coordinates").add(ring);
        return MAPPER.writeValueAsString(shape);
    }

    private static ArrayNode coordinates(Position position) {
        ArrayNode coordinates = MAPPER.createArrayNode();
        coordinates.add(position.getX());
        coordinates.add(position.getY());
        coordinates.add(position.getFloor());
        return coordinates;
    }

    /**
     * Text as stored: URL encoded in UTF-8. Null stays null.
     */
    public static String convertString(String value) throws UnsupportedEncodingException {
        // URLEncoder writes spaces as plus signs and escapes commas: "a b,c" becomes "a+b%2Cc".
        return value == null ? null : URLEncoder.encode(value, ENCODING);
    }

    /**
     * The reverse of convertString. Null stays null.
     */
    public static String restoreString(String value) throws UnsupportedEncodingException {
        return value == null ? null : URLDecoder.decode(value, ENCODING);
    }
}
