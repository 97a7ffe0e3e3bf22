/*
 * Names, by barcode, a label for which the positioning service holds fingerprint measurements.
 */
package se.tortevio.common.models.irps_1_0;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The fingerprint measurements the positioning service holds for one label.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FingerprintMeasurements {

    private String barcode;
}
