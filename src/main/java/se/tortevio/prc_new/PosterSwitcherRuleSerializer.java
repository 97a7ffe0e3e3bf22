/*
 * Jackson serializer that writes a PosterSwitcherRule as its threshold and the name of its target
 * template, looked up by template id in a map given at construction.
 */
package se.tortevio.prc_new;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Map;

import se.tortevio.basesupport.pojo.poster.template.PosterSwitcherRule;

class PosterSwitcherRuleSerializer extends JsonSerializer<PosterSwitcherRule> {

  /**
   * Held by reference, so entries added to the caller's map later are still used.
   */
  private Map<Integer, String> idToNameMap;
  
  PosterSwitcherRuleSerializer(Map<Integer, String> idToNameMap) {
    super();
    this.idToNameMap = idToNameMap;
  }

  @Override
  public void serialize(PosterSwitcherRule value, JsonGenerator gen, SerializerProvider serializers) throws IOException, JsonProcessingException {
    gen.writeStartObject();
    gen.writeObjectField("threshold", value.getThreshold());
    // A map that returns null for an unknown id makes this field JSON null.
    gen.writeObjectField("templateName", idToNameMap.get(value.getTemplateId()));
    gen.writeEndObject();
  }

  @Override
  public Class<PosterSwitcherRule> handledType() {
    return PosterSwitcherRule.class;
  }

}
