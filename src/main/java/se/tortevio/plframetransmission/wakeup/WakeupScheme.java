/*
 * Ordered parts plus flash duration and delay, built by getWakeupScheme. getWakeupFrames sums the
 * parts' times and copies the flash values into WakeupFrames.
 */
package se.tortevio.plframetransmission.wakeup;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"parts", "flashDuration", "flashDelay"})))
public class WakeupScheme {
    private final List<WakeupPart> parts;
    private final int flashDuration;
    private final int flashDelay;
}
