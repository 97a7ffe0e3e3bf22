/*
 * Post-transmission job that starts or stops a label's LED flash counter in the timeline service.
 * The constructor is private, so instances come only from the two static factories; execute then
 * picks the service call from the LED mode.
 */
package se.tortevio.pricerlabel.posttransmission;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.pricerlabel.PLRequestPostTransmissionJob;

@Getter
@RequiredArgsConstructor (access = AccessLevel.PRIVATE)
public class FlashLedStatsJob implements PLRequestPostTransmissionJob {
    private static final Logger logger = LogManager.getLogger(FlashLedStatsJob.class);
    private final ValidESLBarcode barcode;
    private final long duration;
    private final LedMode mode;

    // Builds a stop job; the duration is set to 0 because the OFF branch never reads it.
    public static FlashLedStatsJob createOff(ValidESLBarcode barcode) {
        return new FlashLedStatsJob(barcode, 0, LedMode.OFF);
    }

    public static FlashLedStatsJob create(ValidESLBarcode barcode, LedMode mode, long duration) {
        return new FlashLedStatsJob(barcode, duration, mode);
    }

    @Override
    public void execute(CommonServices commonServices) {
        // STRONG and WEAK differ only in the boolean passed to startFlashCounter, which is true
        // for STRONG; OFF calls stopFlashCounter instead.
        switch (this.mode) {
            case STRONG:
                commonServices.getPricerLabelTimelineService().startFlashCounter(this.barcode, true, this.duration);
                break;
            case WEAK:
                commonServices.getPricerLabelTimelineService().startFlashCounter(this.barcode, false, this.duration);
                break;
            case OFF:
                commonServices.getPricerLabelTimelineService().stopFlashCounter(this.barcode);
                break;
        }
    }



    public static enum LedMode {
        STRONG,
        WEAK,
        OFF;

        /**
         * Maps the flag to STRONG or WEAK only, never OFF; OFF jobs are made by createOff.
         */
        public static LedMode forFlag(boolean strongFlash) {
            return strongFlash ? STRONG : WEAK;
        }
    }
}
