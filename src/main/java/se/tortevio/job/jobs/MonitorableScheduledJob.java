/*
 * Base class for scheduled jobs that turn a list of labels into queued label requests and report
 * completion back to the job scheduler. addPlRequestsToQueue builds one request for each pair of
 * barcode and request type. It attaches one monitor from getJobMonitor to every request and
 * enqueues each one. The monitor reports through a notifier bound to the scheduler and the job id.
 * The number of done calls it should expect is set only after the loop has enqueued everything.
 */
package se.tortevio.job.jobs;

import java.beans.ConstructorProperties;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.general.ChecksumResult;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.job.SchedulableJob;
import se.tortevio.job.scheduler.JobAsyncJobDoneNotifier;
import se.tortevio.job.scheduler.JobSchedulerInternal;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.request.PLRequestTypeDataChecksum;
import se.tortevio.pricerlabel.service.ChecksumService;

public abstract class MonitorableScheduledJob extends SchedulableJob
{
    private static final Logger log = LogManager.getLogger(MonitorableScheduledJob.class);
    private final JobSchedulerInternal jobScheduler;
    private final PLRequestQueue plRequestQueue;
    private final ChecksumService checksumService;

    /**
     * Each call builds a new notifier and monitor for the given job id. addPlRequestsToQueue calls
     * this once per batch and shares the result across all of its requests.
     */
    protected MonitorableScheduledJobMonitor getJobMonitor(final int jobId)
    {
        JobAsyncJobDoneNotifier notifier = new JobAsyncJobDoneNotifier(jobScheduler, jobId);
        return new MonitorableScheduledJobMonitor(notifier);
    }

    protected void addPlRequestsToQueue(final int jobId, final List<ValidESLBarcode> barcodes,final PLRequestType...requestTypes)
    {
        MonitorableScheduledJobMonitor jobMonitor = getJobMonitor(jobId);

        // Ends as barcodes × request types. For example, 3 barcodes and 2 types give 6 requests,
        // and so 6 expected done calls.
        int nrOfJobsCreated = 0;
        for (ValidESLBarcode barcode : barcodes)
        {
            for(PLRequestType requestType : requestTypes)
            {
                PLRequest request = new PLRequest(requestType, barcode, TransmissionPriority.JobsBatch);
                request.addDoneCallback(jobMonitor);

                if(requestType == PLRequestType.VERIFY_CHECKSUM)
                {
                    ChecksumResult result = checksumService.createResult();
                    // When createResult returns null, the verify request is still enqueued and
                    // counted, just without checksum command data.
                    if(result != null)
                    {
                        request.addCommandData(new PLRequestTypeDataChecksum(result.getId(), (byte) 0, null, true));
                    }
                }
                plRequestQueue.enqueue(request);
                nrOfJobsCreated++;
            }

        }
        // Set after all enqueues. An empty barcode list or no request types gives an expected
        // count of 0.
        jobMonitor.setDoneCallsExpected(nrOfJobsCreated);
    }

    @ConstructorProperties({"jobScheduler", "plRequestQueue", "checksumService"})
    public MonitorableScheduledJob(final JobSchedulerInternal jobScheduler, final PLRequestQueue plRequestQueue, final ChecksumService checksumService)
    {
        this.jobScheduler = jobScheduler;
        this.plRequestQueue = plRequestQueue;
        this.checksumService = checksumService;
    }
}
