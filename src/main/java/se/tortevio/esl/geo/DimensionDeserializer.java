/*
 * Reads a JSON object back into a Dimension; it is the counterpart of DimensionSerializer and is
 * registered for Dimension in GeoStoreServiceImpl's object mapper.
 */
package se.tortevio.esl.geo;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Dimension;
import java.io.IOException;

/**
 * Deserializes a Dimension object with Jackson
 */
class DimensionDeserializer extends AbstractDeserializer<Dimension> {

    @Override
    public Dimension deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        // The whole object is read as a tree so the two fields can be looked up by name, in any
        // order.
        JsonNode jsonNode = jsonParser.readValueAsTree();
        // A missing field makes findValue return null, so the asInt call fails; a non-integer
        // value is converted by asInt.
        final int width = jsonNode.findValue("width").asInt();
        final int height = jsonNode.findValue("height").asInt();
        return new Dimension(width, height);
    }

}
