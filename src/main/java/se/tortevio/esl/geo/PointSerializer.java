/*
 * Writes each Point as one json object with x first and y second, for example {"x":3,"y":7}.
 */
package se.tortevio.esl.geo;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.awt.Point;
import java.io.IOException;

/**
 * Serializes a Point object with Jackson, as the object with x and y fields that
 * PointDeserializer reads back.
 */
public class PointSerializer extends JsonSerializer<Point> {

    @Override
    public void serialize(Point point, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        jsonGenerator.writeStartObject();
        jsonGenerator.writeNumberField("x", point.x);
        jsonGenerator.writeNumberField("y", point.y);
        jsonGenerator.writeEndObject();
    }

    /**
     * Declaring the handled type lets the serializer be registered, for example on a Jackson
     * SimpleModule, without naming Point again.
     */
    @Override
    public Class<Point> handledType() {
        return Point.class;
    }

}
