/*
 * Carries the positioning service's answer to a calculation; both lists start empty when the
 * object is built without arguments.
 */
package se.tortevio.common.models.irps_1_0;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The positioning service's answer to a position calculation: its state, the positions found and
 * the labels it wants measured again.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CalculationResponse {

    public enum Status {
        PENDING, COMPLETED, FAILED
    }

    private Status status;

    private List<LabelPosition> labelPositions = new ArrayList<>();

    /**
     * Through the Lombok getter, the field name as written is also the JSON property name.
     */
    private List<LabelMeasurementRequest> redoIrMeasurmement = new ArrayList<>();
}
