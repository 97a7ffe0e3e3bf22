/*
 * Lombok builds equals and toString from both fields, so two requests for one barcode at different
 * positions are not equal.
 */
package se.tortevio.common.models.irps_1_0;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.commons.shapes.Position;

/**
 * A label that the positioning service asks to be measured, with its last known position if any.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LabelMeasurementRequest {

    private String barcode;

    private Position position;
}
