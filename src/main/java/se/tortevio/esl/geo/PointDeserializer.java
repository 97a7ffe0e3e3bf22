/*
 * Reads a JSON object with x and y fields into a Point; GeoStoreServiceImpl registers it for Point
 * in its object mapper.
 */
package se.tortevio.esl.geo;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Point;
import java.io.IOException;

/**
 * Deserializes a Point object with Jackson
 */
class PointDeserializer extends AbstractDeserializer<Point> {

    @Override
    public Point deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        // The object is read as a tree and its fields are found by name, so field order does not
        // matter.
        JsonNode jsonNode = jsonParser.readValueAsTree();
        // asInt converts loosely: {"x": 3.9, "y": "5"} gives Point(3, 5), while a missing field
        // makes findValue return null and the call fail.
        final int x = jsonNode.findValue("x").asInt();
        final int y = jsonNode.findValue("y").asInt();
        return new Point(x, y);
    }

}
