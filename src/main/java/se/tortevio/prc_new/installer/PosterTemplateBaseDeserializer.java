/*
 * Reads a poster template from JSON and picks the concrete class from the text of its "type"
 * field. It maps the tree to that class with the given ObjectMapper and resets the id and model id
 * to 0; any other type gives null.
 */
package se.tortevio.prc_new.installer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import se.tortevio.basesupport.pojo.poster.template.PosterDesign;
import se.tortevio.basesupport.pojo.poster.template.PosterSwitcher;
import se.tortevio.basesupport.pojo.poster.template.PosterTemplateBase;

public class PosterTemplateBaseDeserializer extends JsonDeserializer<PosterTemplateBase> {

    private ObjectMapper mapper;

    public PosterTemplateBaseDeserializer(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public PosterTemplateBase deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {

        //Read as tree and switch on type
        JsonNode node = p.readValueAsTree();

        // findValue also searches nested nodes, so the first "type" anywhere in the subtree
        // decides the class.
        switch (node.findValue("type").asText()){
            case "posterDesign":
                PosterDesign design = mapper.treeToValue(node,PosterDesign.class);
                // Both ids are set to 0 so neither the id nor the model id read from the file is
                // kept on the design.
                design.setId(0);
                design.setModelId(0);
                return design;
            case "posterSwitcher":
                PosterSwitcher switcher = mapper.treeToValue(node,PosterSwitcher.class);
                // The switcher gets the same reset to 0 for its id and model id as the design.
                switcher.setId(0);
                switcher.setModelId(0);
                return switcher;
            default:
                // Unknown type text gives null rather than an exception.
                return null;
        }
    }
}
