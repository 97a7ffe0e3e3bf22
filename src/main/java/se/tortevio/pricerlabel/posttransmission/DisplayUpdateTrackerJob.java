/*
 * Post-transmission job that stamps a label's last display update through the persistent
 * properties service; it holds only the barcode given at construction and does nothing else when
 * executed.
 */
package se.tortevio.pricerlabel.posttransmission;

import java.beans.ConstructorProperties;

import lombok.Getter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.pricerlabel.PLRequestPostTransmissionJob;

public class DisplayUpdateTrackerJob implements PLRequestPostTransmissionJob {
    private static final Logger logger = LogManager.getLogger(DisplayUpdateTrackerJob.class);
    @Getter private final ValidESLBarcode barcode;

    @Override
    public void execute(CommonServices commonServices) {
        // Runs with no condition, so every executed job updates the timestamp for its barcode.
        commonServices.getPricerLabelPersistentPropertiesService().updateLastDisplayUpdate(this.barcode);
    }

    @ConstructorProperties("barcode")
    public DisplayUpdateTrackerJob(ValidESLBarcode barcode) {
        this.barcode = barcode;
    }
}
