/*
 * Submits IR position calculation requests to the cloud for the labels a job gathered base data
 * for, then polls for the result on a task scheduler and writes the returned positions back as
 * label properties. downloadAndUpdateIrPositions runs asynchronously, submits one label-data entry
 * per barcode found for the job, and on an OK submission schedules an IrPosDownloader at attempt
 * 0. While the cloud reports PENDING, each downloader run schedules the next attempt with a longer
 * delay, up to MAX_DOWNLOAD_ATTEMPTS. Labels the response asks to remeasure start a new sweep
 * through regenerateFullAckSweepIrps, which queues generate requests and tells a job monitor how
 * many completions to expect.
 */
package se.tortevio.esl.cloud;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.error.PricerCloudCommunicationException;
import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.labelinfo.ESL;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.common.models.irps_1_0.CalculationResponse;
import se.tortevio.common.models.irps_1_0.LabelMeasurementRequest;
import se.tortevio.common.models.irps_1_0.LabelPosition;
import se.tortevio.commons.shapes.Position;
import se.tortevio.commons.util.ConversionUtil;
import se.tortevio.esl.backoffice.BackOfficeServiceInternal;
import se.tortevio.esl.cloud.entity.IrpsRequestLabelData;
import se.tortevio.esl.cloud.entity.IrpsRequestToken;
import se.tortevio.esl.cloud.entity.IrpsRequestType;
import se.tortevio.esl.type.DeviceCapabilityReader;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.job.jobs.GenerateIRPosData;
import se.tortevio.job.jobs.GenerateIrPosDataJobMonitor;
import se.tortevio.job.jobs.initialtasks.AlwaysAllTrxGroupsInitialTask;
import se.tortevio.plframetransmission.TrxGroupService;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.request.PLRequestTypeGenerateIrPos;
import se.tortevio.pricerlabel.service.IrPosBaseDataService;
import se.tortevio.pricerlabel.service.PricerLabelFingerprintCalibrationServiceInternal;
import se.tortevio.util.AsyncJobDoneNotifier;
import se.tortevio.util.AsyncJobDoneNotifier.DoneState;

@Service
public class IrCloudPositionServiceImpl implements IrCloudPositionService {

    private static final Logger log = LogManager.getLogger(IrCloudPositionServiceImpl.class);
    /**
     * Attempt n is scheduled n * 15 seconds after the previous run, so the delay grows linearly:
     * attempt 0 runs at once and attempt 3 waits 45 seconds after attempt 2.
     */
    private final int ATTEMPT_OFFSET_IN_SECONDS = 15;
    /**
     * Attempts 0 through 50 can run, so 51 downloads in all, with scheduled waits adding up to 15
     * * (1 + … + 50) = 19125 seconds, a little over five hours, before a still-pending request is
     * reported as FAIL.
     */
    private final int MAX_DOWNLOAD_ATTEMPTS = 50;

    private final TaskScheduler taskScheduler;
    private final IrPosBaseDataService irPosBaseDataService;
    private final CloudApiServiceInternal cloudApiService;
    private final BackOfficeServiceInternal backOfficeService;
    private final PricerLabelFingerprintCalibrationServiceInternal fingerprintService;
    private final PLRequestQueue requestQueue;
    private final DeviceCapabilityReader deviceCapabilityReader;
    private final TrxGroupService trxGroupService;

    @Autowired
    public IrCloudPositionServiceImpl(TaskScheduler taskScheduler,
                                      IrPosBaseDataService irPosBaseDataService,
                                      CloudApiServiceInternal cloudApiService,
                                      BackOfficeServiceInternal backOfficeService,
                                      PricerLabelFingerprintCalibrationServiceInternal fingerprintService,
                                      PLRequestQueue requestQueue,
                                      DeviceCapabilityReader deviceCapabilityReader,
                                      TrxGroupService trxGroupService) {
        this.taskScheduler = taskScheduler;
        this.irPosBaseDataService = irPosBaseDataService;
        this.cloudApiService = cloudApiService;
        this.backOfficeService = backOfficeService;
        this.fingerprintService = fingerprintService;
        this.requestQueue = requestQueue;
        this.deviceCapabilityReader = deviceCapabilityReader;
        this.trxGroupService = trxGroupService;
    }

    /**
     * Runs on Spring's async executor. The notifier is completed here when nothing is submitted or
     * the submission fails; on OK it is passed to the downloader, which completes it later.
     */
    @Override
    @Async
    public void downloadAndUpdateIrPositions(UUID uuid, IrpsRequestType type,
                                        Map<ValidESLBarcode, Boolean> acks,
                                        List<ValidESLBarcode> candidates,
                                        List<ValidESLBarcode> transmitTo,
                                        Long timeout,
                                        AsyncJobDoneNotifier asyncJobDoneNotifier) {
        log.info("L45030 : Gathering IR pos base data for job ID: {}", uuid);
        // Only labels with stored base data under this job ID are sent. Any other candidate is
        // dropped from the request.
        Set<ValidESLBarcode> barcodesFromJob = irPosBaseDataService.findBarcodesByJob(uuid.toString());
        // For fingerprint calibration, candidates that have no base data are only logged, so the
        // dropped labels can be traced.
        if (type == IrpsRequestType.FINGERPRINT_CALIBRATION) {
            Set<ValidESLBarcode> missing = new HashSet<>(candidates);
            missing.removeAll(barcodesFromJob);
            missing.forEach(esl -> log.warn("L45138 : {} had no Acks during Product Positioing Calibration. Not sent to Cloud and removed.", esl));
        }

        // A barcode missing from acks counts as acked (true). The fourth flag is true only for
        // fingerprint calibration.
        Collection<IrpsRequestLabelData> labelDataCollection = barcodesFromJob.stream()
                .map(eslBarcode -> new IrpsRequestLabelData(eslBarcode, uuid.toString(),
                        acks.get(eslBarcode) != null ? acks.get(eslBarcode) : true,  // TODO we are doing normalization here, move up
                        type == IrpsRequestType.FINGERPRINT_CALIBRATION, false))
                .collect(Collectors.toList());
        // The cloud is skipped only when there is no label data and also no transmit target.
        // Fingerprint entries added for the candidates are then removed and the job reports OK.
        if (barcodesFromJob.isEmpty() && transmitTo.isEmpty()) {
            log.debug("L45140 : Fingerprint job, no esls to transmit to cloud.");
            fingerprintService.removeAdded(candidates);
            asyncJobDoneNotifier.done(DoneState.OK);
        } else {
            try {
                log.info("L44973 : Submitting IR position request");
                SubmitIrPositionResponse response = cloudApiService.submitIrPositionRequest(labelDataCollection, type, transmitTo, timeout);
                switch (response.getStatus()) {
                    case Failure:
                        log.warn("L44976 : IR position request failed.");
                        asyncJobDoneNotifier.done(DoneState.FAIL);
                        break;
                    case NoTransmissionNeccessary:
                        log.info("L45143 : No cloud transmission was performed.");
                        fingerprintService.removeAdded(candidates);
                        asyncJobDoneNotifier.done(DoneState.OK);
                        break;
                    case OK:
                        // Once the request is accepted, the fingerprint barcodes for both
                        // candidates and transmit targets are deleted before polling starts.
                        fingerprintService.deleteFingerprintBarcodes(new PricerLabelFingerprintCalibrationServiceInternal.FingerprintBarcodes(candidates, transmitTo));
                        log.info("L44974 : IR position request submitted. Request token = " + response.getToken());
                        // Attempt 0 gives a zero-second offset, so the first download is scheduled
                        // to run immediately.
                        scheduleNewDownloadAttempt(response.getToken(), 0, asyncJobDoneNotifier);
                        break;
                    default:
                        log.warn("L45142 : Internal error");
                        asyncJobDoneNotifier.done(DoneState.FAIL);
                        break;
                }
            } catch (PricerCloudCommunicationException e) {
                log.warn("L45108 : IR position request failed.");
                asyncJobDoneNotifier.done(DoneState.FAIL);
            }
            // Reached after every switch branch and after a communication failure, so the job's
            // base data is cleared whether or not the submission worked.
            irPosBaseDataService.deleteByJob(uuid.toString());
        }
    }

    @Override
    public void regenerateFullAckSweep(Collection<ValidESLBarcode> eslBarcodes, IrpsRequestType requestType) {
        Collection<LabelMeasurementRequest> measurements = eslBarcodes.stream()
                .map(eslBarcode -> new LabelMeasurementRequest(eslBarcode.getBarcode(), null))
                .collect(Collectors.toList());
        regenerateFullAckSweepIrps(measurements, requestType);
    }

    /**
     * Redo sweeps have no caller waiting for them, so their completion is ignored.
     */
    private static class RedoAsyncJobDoneNotifier implements AsyncJobDoneNotifier {
        @Override
        public void done(DoneState doneState) {}
    }

    /**
     * Every sweep gets a fresh job UUID and uses the current time for its monitor. That UUID is
     * also given to each queued request, so their results gather under this job.
     */
    private void regenerateFullAckSweepIrps(Collection<LabelMeasurementRequest> measurements, IrpsRequestType requestType) {
        long nowMilli = System.currentTimeMillis();
        UUID uuid = UUID.randomUUID();
        final AsyncJobDoneNotifier fakeCallBack = new RedoAsyncJobDoneNotifier();
        final GenerateIrPosDataJobMonitor jobMonitor = new GenerateIrPosDataJobMonitor(fakeCallBack, uuid, this, nowMilli, requestType);
        log.debug("L45115 : GenerateIRPosData executing for all ESLs in all subcells.");
        // generateRequest returns how many requests it queued for one label, and the sum is the
        // number of done calls the monitor must wait for.
        int generated = measurements.stream()
                .mapToInt(measurement -> {
                    ValidESLBarcode eslBarcode = ValidESLBarcode.createFromSafeSource(measurement.getBarcode());
                    return GenerateIRPosData.generateRequest(
                            deviceCapabilityReader,
                            requestQueue, eslBarcode, jobMonitor,
                            new AlwaysAllTrxGroupsInitialTask(1, trxGroupService),
                            new PLRequestTypeGenerateIrPos(uuid, jobMonitor, eslBarcode));
                })
                .sum();
        // The expected count is known only after every label has been queued, so it is set last.
        jobMonitor.setDoneCallsExpected(generated);

    }

    private void scheduleNewDownloadAttempt(IrpsRequestToken requestToken, int nthAttempt, AsyncJobDoneNotifier asyncJobDoneNotifier) {
        Calendar calendar = Calendar.getInstance();
        // Example: nthAttempt 2 gives a run time 30 seconds from now.
        calendar.add(Calendar.SECOND, nthAttempt * ATTEMPT_OFFSET_IN_SECONDS);
        IrPosDownloader downloader = new IrPosDownloader(requestToken, nthAttempt, asyncJobDoneNotifier);
        taskScheduler.schedule(downloader, calendar.getTime());
    }

    /**
     * Inner class, so each run uses the enclosing service's cloud, back-office and fingerprint
     * services and can schedule its own next attempt.
     */
    public class IrPosDownloader implements Runnable {
        private int downloadAttempt;
        private final IrpsRequestToken requestToken;
        private final AsyncJobDoneNotifier notifier;

        public IrPosDownloader(IrpsRequestToken requestToken, int downloadAttempt, AsyncJobDoneNotifier notifier) {
            this.requestToken = requestToken;
            this.downloadAttempt = downloadAttempt;
            this.notifier = notifier;
        }


        @Override
        public void run() {
            try {
                log.info("L44971 : Downloading IR positions for request token = " + requestToken + " (download attempt #" + downloadAttempt + ")");
                Optional<CalculationResponse> optionalResponse = cloudApiService.downloadIrPositionResponse(requestToken);
                if (optionalResponse.isPresent()) {
                    CalculationResponse response = optionalResponse.get();
                    switch (response.getStatus()) {
                        case COMPLETED:
                            log.info("L44972 : IR positions successfully downloaded");
                            List<ESL> labels = new ArrayList<>();
                            // Entries without a position are skipped and leave those labels
                            // unchanged. The others get a single GEO_LOCATION_IR property with the
                            // position converted, floor included.
                            for (LabelPosition labelPosition : response.getLabelPositions()) {
                                if (labelPosition.getPosition() != null) {
                                    Position position= new Position(labelPosition.getPosition().getX(), labelPosition.getPosition().getY(), labelPosition.getPosition().getFloor());
                                    ESL esl = new ESL();
                                    esl.setBarcode(labelPosition.getBarcode());
                                    esl.setEslProperties(new ArrayList<>(Collections.singletonList(new PropertyValue(SystemDefinedItemProperty.GEO_LOCATION_IR, ConversionUtil.convertPosition(position)))));
                                    labels.add(esl);
                                }
                            }
                            // A non-empty redo list starts a new sweep of type
                            // POSITIONING_SWEEP_CLOUD_REDO before the positions are written. That
                            // sweep reports to its own monitor, not to this notifier.
                            List<LabelMeasurementRequest> redo = response.getRedoIrMeasurmement();
                            if (redo != null && !redo.isEmpty()) {
                                log.debug("A45125 : IrPS response from a IrPos scheduled job sends {} ESLs for a full sweep.", redo.size());
                                regenerateFullAckSweepIrps(redo, IrpsRequestType.POSITIONING_SWEEP_CLOUD_REDO);
                            }
                            backOfficeService.updateEslProperties(labels);
                            notifier.done(DoneState.OK);
                            break;
                        case PENDING:
                            // A pending result leaves the notifier open and hands it to the next
                            // attempt. At attempt 50 the job fails instead.
                            if (downloadAttempt < MAX_DOWNLOAD_ATTEMPTS) {
                                scheduleNewDownloadAttempt(requestToken, downloadAttempt + 1, notifier);
                            } else {
                                log.warn("L44970 : IrPosDownloader failed - Max download attempts reached");
                                notifier.done(DoneState.FAIL);
                            }
                            break;
                        case FAILED:
                            log.warn("L44977 : IrPosDownloader failed");
                            notifier.done(DoneState.FAIL);
                            break;
                    }
                } else {
                  // An empty Optional from the download is treated as a failure, the same as a
                  // FAILED status.
                  log.error("L45029 : IrPosDownloader failed with null response");
                  notifier.done(DoneState.FAIL);
                }
            } catch (PricerCloudCommunicationException | IOException | InvalidBarcodeException | UnknownDeviceTypeException e) {
                log.error("L44961 : IrPosDownloader failed", e);
                notifier.done(DoneState.FAIL);
            } finally {
                // Runs after every attempt, including pending ones that only reschedule and ones
                // that failed, so the cloud fingerprint is invalidated each time.
                fingerprintService.invalidateCloudFingerprint();
            }
        }
    }
}
