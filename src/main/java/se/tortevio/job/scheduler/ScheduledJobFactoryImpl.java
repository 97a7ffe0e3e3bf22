/*
 * A Quartz job factory backed by the Spring application context: both methods return the bean
 * registered for the requested class, so jobs get their dependencies injected rather than being
 * constructed directly.
 */
package se.tortevio.job.scheduler;

import org.quartz.Job;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

import se.tortevio.job.SchedulableJob;

@Component("ScheduledJobFactory")
public class ScheduledJobFactoryImpl implements ScheduledJobFactory {

	@Autowired
	private ApplicationContext applicationContext;
	
	@Override
	public Job newJob(TriggerFiredBundle bundle, Scheduler scheduler) throws SchedulerException {
		// The class comes from the JobDetail that scheduleJob builds from the job type.
		Class<? extends Job> jobClass = bundle.getJobDetail().getJobClass();
		return applicationContext.getBean(jobClass);
	}

	@Override
	public SchedulableJob newJob(Class<? extends SchedulableJob> clazz) {
		return applicationContext.getBean(clazz);
	}

}
