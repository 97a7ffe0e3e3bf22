/*
 * Sends a battery-check request for every linked ESL barcode. executeJob gets the barcodes from
 * the action controller and passes them with CHECKBATTERY to the inherited addPlRequestsToQueue.
 * It returns RUNNING, so the base execute neither cleans up nor stops the job record.
 */
package se.tortevio.job.jobs;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.job.scheduler.JobSchedulerInternal;
import se.tortevio.pricerlabel.PLActionController;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.service.ChecksumService;

@Component("CheckESLBattery")
public class CheckESLBattery extends MonitorableScheduledJob {

    private final PLActionController plActionController;
    private static final Logger log = LogManager.getLogger(CheckESLBattery.class);

    @Autowired
    public CheckESLBattery(
            JobSchedulerInternal jobScheduler,
            PLRequestQueue plRequestQueue,
            PLActionController plActionController,
            ChecksumService checksumService) {
        // Shared dependencies go to the parent; only the action controller is kept here.
        super(jobScheduler, plRequestQueue, checksumService);

        this.plActionController = plActionController;
    }

    @Override
    public boolean hasDuration() {
        // This job takes no duration.
        return false;
    }

    @Override
    public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception {
        // Returns null rather than an empty list, so no extra parameters are offered.
        return null;
    }

    @Override
    public ExecuteJobStatus executeJob(int scheduledJobId, Integer duration, Map<String, String> parameters) {
        List<ValidESLBarcode> barcodes = plActionController.getAllLinkedBarcodes();
        addPlRequestsToQueue(scheduledJobId, barcodes, PLRequestType.CHECKBATTERY);
        return ExecuteJobStatus.RUNNING;
    }
}
