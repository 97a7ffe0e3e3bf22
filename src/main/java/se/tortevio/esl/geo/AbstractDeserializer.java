/*
 * Base class for the Jackson deserializers in this package; subclasses must implement deserialize
 * and can use the shared helper for optional boolean fields.
 */
package se.tortevio.esl.geo;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public abstract class AbstractDeserializer<T> extends JsonDeserializer<T> {

    /**
     * Searches the node and its descendants for the first field called id; when none is found the
     * default is returned, otherwise Jackson's asBoolean converts the value.
     */
    protected boolean getBoolean(JsonNode jsonNode, String id, Boolean defaultValue) {
        JsonNode node = jsonNode.findValue(id);
        if(node == null) {
            return defaultValue;
        }
        return node.asBoolean();
    }

    @Override
    public abstract T deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException;

}
