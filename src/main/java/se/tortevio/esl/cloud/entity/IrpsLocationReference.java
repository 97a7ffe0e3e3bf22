/*
 * Pairs a location with a long timestamp, immutable-looking but Lombok-generated setters allow
 * changes.
 */
package se.tortevio.esl.cloud.entity;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"location", "timestamp"})))
public class IrpsLocationReference {
    private IrpsLocation location;
    private long timestamp;
}
