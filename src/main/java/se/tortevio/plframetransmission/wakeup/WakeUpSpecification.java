/*
 * Immutable pair of wakeup type and LED mode that getWakeupScheme reads to choose the parts.
 * Lombok generates the accessors, equality and a constructor whose parameter names are published
 * through ConstructorProperties.
 */
package se.tortevio.plframetransmission.wakeup;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import se.tortevio.pricerlabel.posttransmission.FlashLedStatsJob;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"wakeupType", "ledMode"})))
public class WakeUpSpecification {
    private final WakeUpFrameGenerator.WakeupType wakeupType;
    private final FlashLedStatsJob.LedMode ledMode;
}
