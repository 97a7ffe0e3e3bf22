/*
 * A Quartz job factory that can also hand out job instances by class.
 */
package se.tortevio.job.scheduler;

import org.quartz.spi.JobFactory;

import se.tortevio.job.SchedulableJob;

public interface ScheduledJobFactory extends JobFactory {
    public SchedulableJob newJob(Class<? extends SchedulableJob> clazz);
}
