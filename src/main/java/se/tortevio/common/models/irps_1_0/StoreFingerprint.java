/*
 * Groups the labels that have fingerprint measurements and the labels still to be measured. Both
 * lists start empty when built without arguments, while the all-arguments constructor takes them
 * as given.
 */
package se.tortevio.common.models.irps_1_0;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The store's fingerprint state at the positioning service: the labels with measurements and the
 * labels it still wants measured.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StoreFingerprint {

    private List<FingerprintMeasurements> measurements = new ArrayList<>();

    private List<LabelMeasurementRequest> requestedMeasurements = new ArrayList<>();
}
