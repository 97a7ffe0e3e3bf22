/*
 * Base class for every job run by Quartz. execute takes the ScheduledJob stored under
 * "scheduledJob" in the job data map. It marks the job executing, records its fire times, disables
 * one-shot jobs and merges the record through the scheduler, then calls the subclass's executeJob.
 * Unless the job reports RUNNING, safeCleanup follows and the scheduler is told to stop the job as
 * SUCCEEDED or FAILED. Subclasses supply hasDuration, getExtraParameters and executeJob, and may
 * override safeCleanup.
 */
package se.tortevio.job;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.springframework.beans.factory.annotation.Autowired;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.job.scheduler.JobSchedulerInternal;
import se.tortevio.job.scheduler.frequency.ScheduledJobOnce;
import se.tortevio.job.scheduler.jpa.ScheduledJob;
import se.tortevio.job.scheduler.jpa.ScheduledJobRecord;

public abstract class SchedulableJob implements Job {

    private static final Logger log = LogManager.getLogger(SchedulableJob.class);

    @Autowired
    private JobSchedulerInternal jobScheduler;

    public abstract boolean hasDuration();

    public abstract List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception;

    /**
     * RUNNING tells execute that work goes on after executeJob returns, so neither cleanup nor
     * stopScheduledJob happens here.
     */
    public enum ExecuteJobStatus{ OK, FAILED, RUNNING }

    public abstract ExecuteJobStatus executeJob(int scheduledJobId, Integer duration, Map<String, String> parameters);

    /**
     * Default cleanup reports success, so a job that does not override it is judged by its
     * executeJob status alone.
     */
    public boolean safeCleanup(int scheduledJobId,  Map<String, String> parameters) {
        return true;
    }


    @Override
    public void execute(JobExecutionContext context) {
        ScheduledJob scheduledJob = (ScheduledJob )context.getJobDetail().getJobDataMap().get("scheduledJob");

        if(scheduledJob.getExtraParameters() !=null ) {
            log.info("I70164 : Starting execution of " + scheduledJob.getJobType() + ", with extra parameters: " + scheduledJob.getExtraParameters());
        } else {
            log.info("I70165 : Starting execution of " + scheduledJob.getJobType());
        }

        scheduledJob.setExecuting(true);
        scheduledJob.setLastRun(context.getFireTime());
        scheduledJob.setNextRun(context.getNextFireTime());

        // A one-shot job is disabled before it runs, and the change is stored by the merge below.
        if(scheduledJob instanceof ScheduledJobOnce) {
            scheduledJob.setEnabled(false);
        }

        // Merged before executeJob, so the executing flag and run times reach the scheduler even
        // if the job runs long or throws.
        jobScheduler.mergeScheduledJob(scheduledJob);

        // Starts as FAILED, so an exception thrown by executeJob leaves the job failed.
        ExecuteJobStatus result = ExecuteJobStatus.FAILED;
        boolean safeCleanupSuccess = false;

        try {
            result = executeJob(scheduledJob.getId(), scheduledJob.getDurationInMinutes(), scheduledJob.getExtraParameters());
        } catch (Exception e) {
            log.warn("W70209 : " + scheduledJob.getJobType() + ".executeJob() failed with an unhandled exception:", e);
        }
        finally {
            try {
                if(result != ExecuteJobStatus.RUNNING)
                    safeCleanupSuccess = safeCleanup(scheduledJob.getId(), scheduledJob.getExtraParameters());
            } catch (Exception ex) {
                log.warn("W70210 : " + scheduledJob.getJobType() + ".safeCleanup() failed with an unhandled exception:", ex);
            }
        }

        if (result != ExecuteJobStatus.RUNNING) {
            // Both must hold for SUCCEEDED. OK with cleanup returning true succeeds, while OK with
            // a cleanup that throws leaves safeCleanupSuccess false and gives FAILED.
            ScheduledJobRecord.Status status = (result == ExecuteJobStatus.OK && safeCleanupSuccess)? ScheduledJobRecord.Status.SUCCEEDED : ScheduledJobRecord.Status.FAILED;
            jobScheduler.stopScheduledJob(scheduledJob.getId(), status);
        }

    }
}
