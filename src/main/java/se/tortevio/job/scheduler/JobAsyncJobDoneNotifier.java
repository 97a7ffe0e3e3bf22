/*
 * Turns an asynchronous completion signal into stopping one scheduled job with a matching record
 * status.
 */
package se.tortevio.job.scheduler;

import java.beans.ConstructorProperties;

import se.tortevio.job.scheduler.jpa.ScheduledJobRecord;
import se.tortevio.util.AsyncJobDoneNotifier;

public class JobAsyncJobDoneNotifier implements AsyncJobDoneNotifier {

    private final JobSchedulerInternal jobScheduler;
    private final int scheduledJobId;

    /**
     * ConstructorProperties names the parameters so bean tooling can map properties onto this
     * constructor.
     */
    @ConstructorProperties({"jobScheduler", "scheduledJobId"})
    public JobAsyncJobDoneNotifier(JobSchedulerInternal jobScheduler, int scheduledJobId) {
        this.jobScheduler = jobScheduler;
        this.scheduledJobId = scheduledJobId;
    }

    @Override
    public void done(DoneState state) {
        ScheduledJobRecord.Status status;
        // Only FAIL and OK are mapped, to FAILED and SUCCEEDED; any other state throws before the
        // scheduler is called, leaving the job running.
        if (state == DoneState.FAIL) {
            status = ScheduledJobRecord.Status.FAILED;
        } else if (state == DoneState.OK) {
            status = ScheduledJobRecord.Status.SUCCEEDED;
        } else {
            throw new IllegalArgumentException("Unhandled state");
        }
        jobScheduler.stopScheduledJob(scheduledJobId, status);
    }

}
