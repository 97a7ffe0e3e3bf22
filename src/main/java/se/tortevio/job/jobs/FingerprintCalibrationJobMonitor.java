/*
 * Tracks the IR position requests of one fingerprint calibration. When the superclass reports them
 * all done, it starts the cloud download of IR positions for the added and removed barcodes. It
 * holds the calibration id, barcode sets and start timestamp given by FingerprintCalibrationJob,
 * so the download uses the same values the job would pass directly.
 */
package se.tortevio.job.jobs;

import java.util.HashMap;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.cloud.IrCloudPositionService;
import se.tortevio.esl.cloud.entity.IrpsRequestType;
import se.tortevio.job.scheduler.IrPosJobMonitor;
import se.tortevio.plframetransmission.response.ResponseInfoList;
import se.tortevio.pricerlabel.service.PricerLabelFingerprintCalibrationServiceInternal;
import se.tortevio.util.AsyncJobDoneNotifier;

public class FingerprintCalibrationJobMonitor extends IrPosJobMonitor {
    private static final Logger log = LogManager.getLogger(FingerprintCalibrationJobMonitor.class);

    /**
     * Holds the calibration UUID passed in by FingerprintCalibrationJob, not the scheduler's
     * integer job id.
     */
    private UUID jobId;
    private IrCloudPositionService irCloudPositionService;
    private PricerLabelFingerprintCalibrationServiceInternal.FingerprintBarcodes affectedFingerprints;
    private long jobStartedTimestamp;

    public FingerprintCalibrationJobMonitor(AsyncJobDoneNotifier asyncJobDoneNotifier, UUID jobId, IrCloudPositionService irCloudPositionService, PricerLabelFingerprintCalibrationServiceInternal.FingerprintBarcodes affectedFingerprints, long jobStartedTimestamp) {
        super(asyncJobDoneNotifier);
        this.jobId = jobId;
        this.irCloudPositionService = irCloudPositionService;
        this.affectedFingerprints = affectedFingerprints;
        this.jobStartedTimestamp = jobStartedTimestamp;
    }

    @Override
    public void transmissionResult(ValidESLBarcode barcode, ResponseInfoList responseInfoList, boolean success) {}

    /**
     * Downloads and updates the IR positions for the added and removed fingerprints.
     */
    @Override
    public void allDone() {
        // Uses the notifier held by the superclass, which the job built from the scheduler and its
        // job id.
        irCloudPositionService.downloadAndUpdateIrPositions(jobId, IrpsRequestType.FINGERPRINT_CALIBRATION,
                new HashMap<>(), affectedFingerprints.getAdded(), affectedFingerprints.getRemoved(), jobStartedTimestamp, asyncJobDoneNotifier);
    }
}
