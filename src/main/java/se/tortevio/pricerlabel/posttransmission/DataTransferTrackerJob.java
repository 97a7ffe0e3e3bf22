/*
 * Records how much image data was sent to a label once a transmission completes, as a
 * post-transmission job. The barcode and transmission info are fixed at construction, and execute
 * forwards the image's block count to the timeline service, choosing either the compressed or the
 * uncompressed counter.
 */
package se.tortevio.pricerlabel.posttransmission;

import java.beans.ConstructorProperties;

import lombok.Getter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.plframetransmission.ImageTransmissionInfo;
import se.tortevio.pricerlabel.PLRequestPostTransmissionJob;

public class DataTransferTrackerJob implements PLRequestPostTransmissionJob {
    private static final Logger logger = LogManager.getLogger(DataTransferTrackerJob.class);
    @Getter private final ValidESLBarcode barcode;
    private final ImageTransmissionInfo imageTransmissionInfo;

    @Override
    public void execute(CommonServices commonServices) {
        // Compressed transfers also pass the uncompressed image size, so the service gets both the
        // blocks actually sent and the size before compression; uncompressed transfers pass only
        // the block count.
        if (this.imageTransmissionInfo.isCompressed()) {
            commonServices.getPricerLabelTimelineService().increaseTotalCompressedDataTransferred(this.barcode, this.imageTransmissionInfo.getImage().getBlockCount(), this.imageTransmissionInfo.getUncompressedImageSize());
        }
        else {
            commonServices.getPricerLabelTimelineService().increaseTotalUncompressedDataTransferred(this.barcode, this.imageTransmissionInfo.getImage().getBlockCount());
        }
    }

    @ConstructorProperties({"barcode", "imageTransmissionInfo"})
    public DataTransferTrackerJob(ValidESLBarcode barcode, ImageTransmissionInfo imageTransmissionInfo) {
        this.barcode = barcode;
        this.imageTransmissionInfo = imageTransmissionInfo;
    }
}
