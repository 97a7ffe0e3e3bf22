/*
 * Adds lifecycle, history cleanup and state-keeping operations for use inside the server to the
 * JobScheduler contract, such as marking a job stopped with a result status.
 */
package se.tortevio.job.scheduler;

import org.quartz.SchedulerException;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.scheduler.jpa.ScheduledJob;
import se.tortevio.job.scheduler.jpa.ScheduledJobRecord;

public interface JobSchedulerInternal extends JobScheduler {

	void initialize() throws InitializationException;

	void shutdown() throws SchedulerException;

	void removeOldHistoryRecords(int numDays);

	boolean isJobTypeRunning(SchedulableJobType job);

	void mergeScheduledJob(ScheduledJob job);

	void stopScheduledJob(int scheduledJobId, ScheduledJobRecord.Status status);

}
