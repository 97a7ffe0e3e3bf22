/*
 * Pairs a barcode with its calculated position; the equals method Lombok generates compares the
 * barcode and every position coordinate.
 */
package se.tortevio.common.models.irps_1_0;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.commons.shapes.Position;

/**
 * The position the positioning service calculated for a label; null when it found none.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LabelPosition {

    private String barcode;

    private Position position;
}
