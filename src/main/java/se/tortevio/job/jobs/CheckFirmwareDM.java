/*
 * Asks for firmware, hardware and ESL-feature checks on a set of DM barcodes. executeJob gathers
 * the D2 barcodes and the barcodes of type 1314 from the DM database manager into one list. It
 * hands that list with the three request types to the inherited addPlRequestsToQueue and returns
 * RUNNING, leaving the job record open for the base execute.
 */
package se.tortevio.job.jobs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.job.scheduler.JobSchedulerInternal;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.dm.DMPLDBManager;
import se.tortevio.pricerlabel.service.ChecksumService;

@Component("CheckFirmwareDM")
public class CheckFirmwareDM extends MonitorableScheduledJob {

    private final DMPLDBManager dmplDBManager;
    private static final Logger log = LogManager.getLogger(CheckFirmwareDM.class);

    @Autowired
    public CheckFirmwareDM(
            JobSchedulerInternal jobScheduler,
            PLRequestQueue plRequestQueue,
            DMPLDBManager pldbManager,
            ChecksumService checksumService) {
        super(jobScheduler, plRequestQueue, checksumService);

        this.dmplDBManager = pldbManager;
    }

    @Override
    public boolean hasDuration() {
        return false;
    }

    @Override
    public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception {
        return null;
    }

    @Override
    public ExecuteJobStatus executeJob(int scheduledJobId, Integer duration, Map<String, String> parameters) {
        // Both queries are appended in order with no de-duplication, so a barcode returned by both
        // appears twice.
        List<ValidESLBarcode> ssd2801Barcodes = new ArrayList<>();
        ssd2801Barcodes.addAll(dmplDBManager.getD2Barcodes());
        ssd2801Barcodes.addAll(dmplDBManager.getBarcodesByType(1314));

        // All three request types are passed in one call for the same list of barcodes.
        addPlRequestsToQueue(scheduledJobId, ssd2801Barcodes, PLRequestType.CHECK_FIRMWARE, PLRequestType.CHECK_HARDWARE, PLRequestType.CHECK_ESL_FEATURES);
        return ExecuteJobStatus.RUNNING;
    }
}
