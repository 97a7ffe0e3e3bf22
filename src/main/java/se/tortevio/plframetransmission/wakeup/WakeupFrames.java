/*
 * Result of getWakeupFrames and getWakeupExtension: frames in send order, the total time summed
 * over the parts, the flash duration and delay (0 when there is no flash), and the barcodes
 * flashed during wakeup. It is a mutable Lombok data class.
 */
package se.tortevio.plframetransmission.wakeup;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.infrastructure.basestation.ir.Frame;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"frames", "wakeUpTime", "flashDuration", "flashDelay", "flashOnWakeupBarcodes"})))
public class WakeupFrames {
    List<Frame> frames;
    int wakeUpTime;
    int flashDuration;
    int flashDelay;
    List<ValidESLBarcode> flashOnWakeupBarcodes;

}
