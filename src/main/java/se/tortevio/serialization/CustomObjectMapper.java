/*
 * Jackson ObjectMapper subclass whose constructor applies lenient read and write settings and a
 * mix-in for java.awt.Rectangle. Every instance carries these settings without further setup by
 * the caller.
 */
package se.tortevio.serialization;

import java.awt.Rectangle;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * The mapper for JSON that the server stores and carries between installations (ESL
 * configuration, scheduled jobs). Properties a reader does not know are skipped, so JSON written
 * by another version still reads, and objects without properties are written as {}.
 */
public class CustomObjectMapper extends ObjectMapper {

    private static final long serialVersionUID = 1L;

    public CustomObjectMapper() {
        super();
        // Unknown JSON properties are ignored rather than raising an exception during reading.
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Without this, writing a bean with no detected properties would throw instead of
        // producing output.
        configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // Jackson applies the mix-in's annotations to Rectangle as if they were declared on it, so
        // only the public fields x, y, width and height are read and written.
        addMixIn(Rectangle.class, RectangleFields.class);
    }

    /**
     * A rectangle, such as the bounds of a graphic field, is its four public fields; its derived
     * getters (getBounds returns a new rectangle) would recurse without end.
     */
    @JsonAutoDetect(fieldVisibility = Visibility.PUBLIC_ONLY, getterVisibility = Visibility.NONE,
            isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
    private interface RectangleFields {
    }
}
