/*
 * Jackson serializer that writes a PosterSwitcher as its name, a fixed type "posterSwitcher", its
 * template rules and its displayed flag. The rules are written by whatever serializer the provider
 * has for their type, such as PosterSwitcherRuleSerializer when registered, which puts template
 * names in place of ids.
 */
package se.tortevio.prc_new;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import se.tortevio.basesupport.pojo.poster.template.PosterSwitcher;

class PosterSwitcherSerializer extends JsonSerializer<PosterSwitcher> {

  @Override
  public void serialize(PosterSwitcher value, JsonGenerator gen, SerializerProvider serializers) throws IOException, JsonProcessingException {
    gen.writeStartObject();
    gen.writeObjectField("name", value.getName());
    gen.writeObjectField("type", "posterSwitcher");
    gen.writeObjectField("templateRules", value.getTemplateRules());
    gen.writeObjectField("displayed", value.isDisplayed());
    gen.writeEndObject();
  }

  @Override
  public Class<PosterSwitcher> handledType() {
    return PosterSwitcher.class;
  }

}
