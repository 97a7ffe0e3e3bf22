/*
 * Holds an x, y, z position plus a floor number for a location request, with Lombok generating
 * accessors and both constructors. When written to JSON, each coordinate goes through a serializer
 * that cuts it to four decimals, while the floor is written unchanged.
 */
package se.tortevio.esl.cloud.entity;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"x", "y", "z", "floor"})))
@NoArgsConstructor
public class IrpsLocation {
    @JsonSerialize(using = ClampDecimalsSerializer.class)
    private double x;

    @JsonSerialize(using = ClampDecimalsSerializer.class)
    private double y;

    @JsonSerialize(using = ClampDecimalsSerializer.class)
    private double z;

    private int floor;

    // Writes the value rounded half-up to four decimals
    public static class ClampDecimalsSerializer extends JsonSerializer<Double> {

        @Override
        public void serialize(Double val, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
            // new BigDecimal(double) takes the exact binary value before rounding; for example
            // 1.23456 becomes 1.2346, then returns to a double.
            jsonGenerator.writeObject(new BigDecimal(val).setScale(4, RoundingMode.HALF_UP).doubleValue());
        }
    }
}
