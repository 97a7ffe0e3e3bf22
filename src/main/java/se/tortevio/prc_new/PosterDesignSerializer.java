/*
 * Jackson serializer that writes a PosterDesign as one JSON object holding its name, resolution,
 * next layer id, test items, layer states and displayed flag, plus a fixed type field. handledType
 * gives Jackson the target class, so the serializer can be registered without naming it again.
 */
package se.tortevio.prc_new;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import se.tortevio.basesupport.pojo.poster.template.PosterDesign;

class PosterDesignSerializer extends JsonSerializer<PosterDesign> {

  @Override
  public void serialize(PosterDesign value, JsonGenerator gen, SerializerProvider serializers) throws IOException, JsonProcessingException {
    gen.writeStartObject();
    gen.writeObjectField("name", value.getName());
    // Constant marker "posterDesign", set apart from the "posterSwitcher" marker.
    gen.writeObjectField("type", "posterDesign");
    gen.writeObjectField("resolution", value.getResolution());
    gen.writeObjectField("nextLayerId", value.getNextLayerId());
    gen.writeObjectField("testItems", value.getTestItems());
    gen.writeObjectField("layerStates", value.getLayerStates());
    gen.writeObjectField("displayed", value.isDisplayed());
    gen.writeEndObject();
  }

  @Override
  public Class<PosterDesign> handledType() {
    return PosterDesign.class;
  }

}
