/*
 * Runs a fingerprint calibration: it queues IR position requests for every added calibration
 * barcode, then asks the cloud position service to download and apply IR positions for the added
 * and removed barcodes. A FingerprintCalibrationJobMonitor tracks progress and shares the
 * calibration UUID, the barcode sets and the start timestamp with this class, and its allDone
 * starts the download. When no requests are generated, the download starts directly instead. Both
 * paths return RUNNING and hand the download a notifier bound to the scheduler and this job id.
 */
package se.tortevio.job.jobs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.cloud.CloudApiServiceInternal;
import se.tortevio.esl.cloud.IrCloudPositionService;
import se.tortevio.esl.cloud.entity.IrpsRequestType;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.esl.type.DeviceCapabilityReader;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.job.SchedulableJob;
import se.tortevio.job.jobs.initialtasks.AlwaysAllTrxGroupsInitialTask;
import se.tortevio.job.scheduler.JobAsyncJobDoneNotifier;
import se.tortevio.job.scheduler.JobSchedulerInternal;
import se.tortevio.plframetransmission.TrxGroupService;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.request.PLRequestTypeFingerprintIrPos;
import se.tortevio.pricerlabel.service.PricerLabelFingerprintCalibrationService;
import se.tortevio.pricerlabel.service.PricerLabelFingerprintCalibrationServiceInternal;

@Component("FingerprintCalibrationJob")
public class FingerprintCalibrationJob extends IRPosJob {
    private static final Logger log = LogManager.getLogger(FingerprintCalibrationJob.class);

    private final PLRequestQueue requestQueue;
    private final IrCloudPositionService irCloudPositionService;
    private final PricerLabelFingerprintCalibrationServiceInternal fingerprintService;
    private final DeviceCapabilityReader deviceCapabilityReader;
    private final JobSchedulerInternal jobScheduler;
    private final SystemParameterInternal systemParameter;
    private final TrxGroupService trxGroupService;
    private final PricerLabelFingerprintCalibrationService pricerLabelFingerprintCalibrationService;

    @Autowired
    public FingerprintCalibrationJob(CloudApiServiceInternal cloudApiService,
                                     InfrastructureServiceInternal infrastructureService,
                                     ServerAlertServiceInternal serverAlertService,
                                     PLRequestQueue requestQueue,
                                     IrCloudPositionService irCloudPositionService,
                                     PricerLabelFingerprintCalibrationServiceInternal fingerprintService,
                                     DeviceCapabilityReader deviceCapabilityReader,
                                     JobSchedulerInternal jobScheduler,
                                     SystemParameterInternal systemParameter,
                                     TrxGroupService trxGroupService,
                                     final PricerLabelFingerprintCalibrationService pricerLabelFingerprintCalibrationService) {
        super(cloudApiService, infrastructureService, serverAlertService);
        this.requestQueue = requestQueue;
        this.irCloudPositionService = irCloudPositionService;
        this.fingerprintService = fingerprintService;
        this.deviceCapabilityReader = deviceCapabilityReader;
        this.jobScheduler = jobScheduler;
        this.systemParameter = systemParameter;
        this.trxGroupService = trxGroupService;
        this.pricerLabelFingerprintCalibrationService = pricerLabelFingerprintCalibrationService;
    }

    @Override
    public boolean hasDuration() {
        return false;
    }

    @Override
    public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception {
        // Declares no extra parameters by returning null rather than an empty list.
        return null;
    }

    @Override
    public ExecuteJobStatus executeJob(int jobId, final Integer extraParam, final Map<String, String> parameters) {
        // With nothing added and nothing removed there is no calibration to do, so the job
        // succeeds before the configuration check can fail it.
        if (pricerLabelFingerprintCalibrationService.getAllAdded().isEmpty() && pricerLabelFingerprintCalibrationService.getAllRemoved().isEmpty()) {
            log.info("L45093 : No alert created for invalid configuration because there are no added calibration points.");
            return ExecuteJobStatus.OK;
        }
        // The validity check is inherited from IRPosJob and runs only when calibration points have
        // changed.
        if (!isConfigurationValid()) {
            log.warn("L45092 : System is not correctly configured to run FingerprintCalibrationJob");
            return ExecuteJobStatus.FAILED;
        }
        // Captured before any request is queued and passed as the start time to both download
        // paths.
        final long now = System.currentTimeMillis();
        PricerLabelFingerprintCalibrationServiceInternal.FingerprintBarcodes affectedFingerprints = fingerprintService.getFingerprintBarcodes();

        int doneCallsExpected = 0;

        // A new id is made for each run; the same id tags every queued request and the later
        // download, tying them to this calibration.
        final UUID calibrationId = UUID.randomUUID();
        JobAsyncJobDoneNotifier asyncJobDoneNotifier = new JobAsyncJobDoneNotifier(jobScheduler, jobId);
        FingerprintCalibrationJobMonitor jobMonitor = new FingerprintCalibrationJobMonitor(asyncJobDoneNotifier, calibrationId, irCloudPositionService, affectedFingerprints, now);

        log.debug("L45085 : FingerprintCalibrationJob executing for all ESLs in all subcells.");
        // Each added barcode contributes whatever count GenerateIRPosData reports. For three
        // barcodes reporting 1, 0 and 2, three done calls are expected.
        doneCallsExpected += generateRequestsForAllAddedFingerprints(calibrationId, jobMonitor, affectedFingerprints.getAdded());

        if (doneCallsExpected != 0) {
            // Set only after all requests have been generated. On this path the monitor's allDone
            // starts the download, so it is not called here.
            jobMonitor.setDoneCallsExpected(doneCallsExpected);
            return ExecuteJobStatus.RUNNING;
        }

        // Reached when no request was generated, for example when only removed barcodes exist. The
        // download then runs at once with the same arguments the monitor would use.
        irCloudPositionService.downloadAndUpdateIrPositions(calibrationId, IrpsRequestType.FINGERPRINT_CALIBRATION, new HashMap<>(),
                affectedFingerprints.getAdded(), affectedFingerprints.getRemoved(), now, asyncJobDoneNotifier);

        // RUNNING on both paths; the final outcome is left to the download call and the notifier
        // it was given.
        return ExecuteJobStatus.RUNNING;
    }

    private int generateRequestsForAllAddedFingerprints(UUID calibrationId, FingerprintCalibrationJobMonitor jobMonitor, List<ValidESLBarcode> addedFingerprints) {
        // Read once per run from system parameters and handed to every initial task as its loop
        // count.
        int scanLoops = systemParameter.getInt(SystemParameters.FINGERPRINT_CALIBRATION_LOOPS);
        log.debug("L45088 : FingerprintCalibrationJob generating requests for {} labels", addedFingerprints.size());
        int requestsGenerated = 0;
        for (ValidESLBarcode addedFingerprint : addedFingerprints) {
            // Each request gets its own initial task covering all transmission groups, and its
            // request type carries the calibration id and the shared monitor.
            requestsGenerated += GenerateIRPosData.generateRequest(deviceCapabilityReader, requestQueue, addedFingerprint, jobMonitor, new AlwaysAllTrxGroupsInitialTask(scanLoops, trxGroupService), new PLRequestTypeFingerprintIrPos(calibrationId, jobMonitor));
        }
        return requestsGenerated;
    }
}
