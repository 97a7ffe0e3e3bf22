/*
 * Jackson deserializer that chooses the property-update type from the JSON object's fields: a
 * non-null "name" gives a named update, otherwise the result is a numbered one. Only "name",
 * "number" and "value" are read; any other keys are ignored.
 */
package se.tortevio.esl.backoffice;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import se.tortevio.jpa.entity.backoffice.BackOfficeNamedPropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeNumberedPropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;

public class BackOfficePropertyUpdateJsonDeserializer extends JsonDeserializer<BackOfficePropertyUpdate> {

    @Override
    public BackOfficePropertyUpdate deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        JsonNode node = jp.readValueAsTree();
        String nameString = null;
        int numberInt = 0;
        String valueString = null;

        Iterator<Map.Entry<String, JsonNode>> iterator = node.fields();
        while(iterator.hasNext()) {
            Map.Entry<String, JsonNode> next = iterator.next();
            switch(next.getKey()) {
                case "name":
                    // JSON null stays Java null. Other values become their text, so a numeric name
                    // such as 5 becomes "5" and still selects a named update.
                    nameString = next.getValue().isNull() ? null : next.getValue().asText();
                    break;
                case "number":
                    // A missing "number" leaves 0. asInt also gives 0 for values it cannot
                    // convert, and 7 for the text "7".
                    numberInt = next.getValue().asInt();
                    break;
                case "value":
                    valueString = next.getValue().isNull() ? null : next.getValue().asText();
                    break;
            }
        }
        if(nameString != null) {
            return new BackOfficeNamedPropertyUpdate(nameString, valueString);
        }
        // For example, {"number":3,"value":"x"} gives numbered update 3 with "x", and
        // {"value":"x"} alone gives number 0.
        return new BackOfficeNumberedPropertyUpdate(numberInt, valueString);
    }
}
