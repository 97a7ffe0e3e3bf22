package se.tortevio.job.scheduler;

import java.util.List;

import org.quartz.SchedulerException;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.Remote.RemoteScheduledJobRecord;
import se.tortevio.jpa.exception.PricerNoResultException;

/**
 * The job scheduler is responsible for managing all scheduled jobs.
 */
public interface JobScheduler {

    /**
     * Schedules the provided job.
     *
     * @param scheduledJob Scheduled job to deploy.
     * @return {@code true} if the job was successfully scheduled, {@code false} otherwise.
     * @throws SchedulerException If the scheduling of the job failed.
     */
    boolean scheduleJob(RemoteScheduledJob scheduledJob) throws SchedulerException;

    /**
     * Fetches all the currently scheduled jobs.
     *
     * @return A list of scheduled jobs
     */
    List<RemoteScheduledJob> getAllScheduledJobs();

    /**
     * Get a list of all the scheduled jobs that have been executed by the scheduler.
     *
     * @return A list of the {@link RemoteScheduledJobRecord RemoteScheduledJobRecords} for the jobs
     *         that have been run by the job scheduler.
     */
    List<RemoteScheduledJobRecord> getScheduledJobHistory();

    /**
     * Used to retrieve a list of the possible {@link RemoteSchedulableJob jobs} that the scheduler can run.
     *
     * @return A list of all the available jobs
     * @throws Exception If an error occurs
     */
    List<RemoteSchedulableJob> getAllSchedulableJobs() throws Exception;

    /**
     * Returns a previously scheduled job.
     *
     * @param scheduledJobId Database id of the scheduled job to fetch
     * @return The scheduled job
     * @throws PricerNoResultException if the specified job does not exist
     */
    RemoteScheduledJob getScheduledJob(int scheduledJobId) throws PricerNoResultException;

    /**
     * Removes an existing scheduled job.
     *
     * @param scheduledJobId The id of the job to remove
     * @throws SchedulerException If the scheduler failed to remove the job
     */
    void removeScheduledJob(int scheduledJobId) throws SchedulerException;

    /**
     * Tells the scheduler to run a job now.
     *
     * @param scheduledJobId The id of the job to run now
     * @throws SchedulerException if running the job failed
     */
    void runJobImmediately(int scheduledJobId) throws SchedulerException;

}  // end interface JobScheduler
