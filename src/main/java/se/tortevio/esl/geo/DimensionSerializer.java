/*
 * Writes a Dimension as a JSON object with integer width and height fields, the shape
 * DimensionDeserializer reads back; GeoStoreServiceImpl registers it in its object mapper.
 */
package se.tortevio.esl.geo;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.awt.Dimension;
import java.io.IOException;

/**
 * Serializes a Dimension object with Jackson
 */
class DimensionSerializer extends JsonSerializer<Dimension> {

    @Override
    public void serialize(Dimension point, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        jsonGenerator.writeStartObject();
        jsonGenerator.writeNumberField("width", point.width);
        jsonGenerator.writeNumberField("height", point.height);
        jsonGenerator.writeEndObject();
    }

    /**
     * The one-argument SimpleModule.addSerializer used in GeoStoreServiceImpl takes the target
     * type from this method, so it must name Dimension for the registration to work.
     */
    @Override
    public Class<Dimension> handledType() {
        return Dimension.class;
    }

}
