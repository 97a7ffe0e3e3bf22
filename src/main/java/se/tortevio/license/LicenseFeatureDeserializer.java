/*
 * Reads a JSON object that maps feature ids to numbers into a map of license features, dropping
 * any id that LicenseFeature does not recognise.
 */
package se.tortevio.license;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LicenseFeatureDeserializer extends JsonDeserializer<Map<LicenseFeature,Long>> {

    @Override
    public Map<LicenseFeature,Long> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        JsonNode node = p.readValueAsTree();
        Map<LicenseFeature,Long> map = new HashMap<>();
        Iterator<Map.Entry<String, JsonNode>> i = node.fields();
        while(i.hasNext()){
            Map.Entry<String,JsonNode> child = i.next();
            String id = child.getKey();
            // asLong gives 0 for a value it cannot read as a number, instead of failing.
            Long validUntil = child.getValue().asLong();
            // Ids outside LicenseFeature are skipped without an error, so the rest of the map
            // still loads.
            if(LicenseFeature.isMember(id))
                map.put(LicenseFeature.resolve(id),validUntil);
        }
        return map;
    }
}
