/*
 * Request body carrying label, transceiver and subcell data, server job timestamps and
 * fingerprints to remove, tagged with a request type. Lombok builds an eight-argument constructor
 * in the listed order.
 */
package se.tortevio.esl.cloud.entity;

import java.beans.ConstructorProperties;
import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"serverVersion", "serverJobStartedTimestamp", "serverJobCompletedTimestamp", "labels", "transceivers", "subcells", "fingerprintsForRemoval", "requestType"})))
public class IrpsRequest {
    // Being final and initialised, version gets only a getter and is left out of the constructor.
    private final String version = "3.0.0";
    private String serverVersion;
    private Long serverJobStartedTimestamp;
    private Long serverJobCompletedTimestamp;
    private Collection<IrpsRequestLabelData> labels;
    private Collection<IrpsRequestTransceiverData> transceivers;
    private Collection<IrpsRequestSubcellData> subcells;
    private Collection<String> fingerprintsForRemoval;
    private IrpsRequestType requestType;
}
