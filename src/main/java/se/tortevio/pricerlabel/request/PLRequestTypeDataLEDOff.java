/*
 * LED request with time 0 and the strong LED off, so both the rounded time and the LED level are
 * 0.
 */
package se.tortevio.pricerlabel.request;

import lombok.ToString;
import se.tortevio.pricerlabel.posttransmission.FlashLedStatsJob;

@ToString
public class PLRequestTypeDataLEDOff extends PLRequestTypeDataLED {

    public PLRequestTypeDataLEDOff(FlashLedStatsJob ledStatsJob) {
        super((short) 0, false, ledStatsJob);
    }
}
