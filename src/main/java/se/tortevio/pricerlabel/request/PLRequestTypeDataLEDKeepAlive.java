/*
 * Extends the LED request data with the transmitter groups and display type used for keep-alive
 * flashing; the time, strong flag and stats job pass to the parent unchanged.
 */
package se.tortevio.pricerlabel.request;

import java.util.Set;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Setter;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.pricerlabel.posttransmission.FlashLedStatsJob;

@Data
@Setter(AccessLevel.NONE)
@EqualsAndHashCode(callSuper = true)
public class PLRequestTypeDataLEDKeepAlive extends PLRequestTypeDataLED {
    private final Set<TrxGroup> trxGroups;
    private final EslDisplayType displayType;

    public PLRequestTypeDataLEDKeepAlive(Set<TrxGroup> trxGroups, short time, boolean strongLed, FlashLedStatsJob ledStats, EslDisplayType displayType) {
        super(time, strongLed, ledStats);
        this.trxGroups = trxGroups;
        this.displayType = displayType;
    }

}
