/*
 * Label entity for broadcasts: loading keeps the label in memory only and never touches the
 * database connection, and battery state is written to the entity whenever
 * shouldUpdateBatteryState accepts it.
 */
package se.tortevio.pricerlabel.broadcast;

import java.sql.Connection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.plframetransmission.eslinfo.ESLBatteryStateAccess;
import se.tortevio.pricerlabel.PricerLabel;

/**
 * Loading label entity doesn't get or create a database entry.
 */
public class BroadcastPricerLabel extends PricerLabel {

    private static final Logger log = LogManager.getLogger(BroadcastPricerLabel.class);

    public BroadcastPricerLabel(ValidESLBarcode barcode, CommonServices services) {
        super(barcode, services);
    }

    @Override
    public boolean loadEntity(Connection connection) {
        // The connection argument is not used; once ensureEntity has run, loading always reports
        // success, so callers carry on.
        super.ensureEntity();
        return true;
    }

    @Override
    public ESLBatteryStateAccess setBatteryState(ESLBatteryState batteryState) {
        if (shouldUpdateBatteryState(batteryState)) {
            entity.setBatteryState(batteryState);
        }
        // Returns this whether or not the state changed, so calls can be chained.
        return this;
    }
}
