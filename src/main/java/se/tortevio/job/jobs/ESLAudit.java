/*
 * Sends an AUDIT request for each ESL in the LINKED_OK_STATE subset. executeJob fetches that
 * subset from the ESL subset service, passes it to the inherited addPlRequestsToQueue and returns
 * RUNNING. As a result the base execute neither runs cleanup nor stops the job record.
 */
package se.tortevio.job.jobs;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.job.scheduler.JobSchedulerInternal;
import se.tortevio.pricerlabel.ESLSubsetServiceInternal;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.service.ChecksumService;

@Component("ESLAudit")
public class ESLAudit extends MonitorableScheduledJob {

    private final ESLSubsetServiceInternal eslSubsetService;
    private static final Logger log = LogManager.getLogger(ESLAudit.class);

    @Autowired
    public ESLAudit(
            JobSchedulerInternal jobScheduler,
            PLRequestQueue plRequestQueue,
            ESLSubsetServiceInternal eslSubsetService,
            ChecksumService checksumService) {
        // Shared dependencies go to the parent; only the subset service is kept here.
        super(jobScheduler, plRequestQueue, checksumService);

        this.eslSubsetService = eslSubsetService;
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
        // The null first argument and the false flag are passed unchanged, and their effect is
        // decided by the subset service.
        List<ValidESLBarcode> barcodes = eslSubsetService.getSubset(null, ESLSubset.LINKED_OK_STATE, false);
        addPlRequestsToQueue(scheduledJobId, barcodes, PLRequestType.AUDIT);
        return ExecuteJobStatus.RUNNING;
    }
}
