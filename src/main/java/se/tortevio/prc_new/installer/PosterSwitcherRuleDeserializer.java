/*
 * Builds a PosterSwitcherRule from JSON by reading its threshold and turning its templateName into
 * a template id through the name-to-id map.
 */
package se.tortevio.prc_new.installer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Map;

import se.tortevio.basesupport.pojo.poster.template.PosterSwitcherRule;

class PosterSwitcherRuleDeserializer extends JsonDeserializer<PosterSwitcherRule> {

    private Map<String,Integer> nameToIdMap;
    /**
     * Static, so every instance shares it; names missing from the map get -1, -2 and so on in the
     * order they are first met.
     */
    private static int tmpId = 0;

    PosterSwitcherRuleDeserializer(Map<String,Integer> map) {
        nameToIdMap = map;
    }

    @Override
    public PosterSwitcherRule deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        JsonNode node = p.readValueAsTree();
        //Int value
        Integer threshold = node.findValue("threshold").asInt();

        String templateName = node.findValue("templateName").asText();

        // computeIfAbsent stores the new id, so a later rule with the same template name gets the
        // same id.
        Integer templateId = nameToIdMap.computeIfAbsent(templateName,s -> --tmpId);

        return new PosterSwitcherRule(threshold, templateId);
    }
}
