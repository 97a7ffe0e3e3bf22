/*
 * Stores a job that runs a single time and builds its Quartz trigger. The constructor copies a
 * RemoteScheduledJob and accepts only a one-off frequency. getTrigger fires at the start date, or
 * at once if there is no start date or it has passed. getRemoteObject returns copies of the stored
 * values.
 */
package se.tortevio.job.scheduler.frequency;

import java.util.Date;
import java.util.HashMap;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.Remote.RemoteScheduledJob.FrequencyOnce;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.scheduler.jpa.ScheduledJob;

@Entity
@DiscriminatorValue("ONCE")
public class ScheduledJobOnce extends ScheduledJob {
	public ScheduledJobOnce(RemoteScheduledJob remoteScheduledJob) {
		super(remoteScheduledJob.getId(), remoteScheduledJob.getName(), SchedulableJobType.valueOf(remoteScheduledJob.getType()), 
				remoteScheduledJob.isEnabled(), remoteScheduledJob.getStartDate(), 
				remoteScheduledJob.getDurationInMinutes(), remoteScheduledJob.getExtraParameters(),
				remoteScheduledJob.getLastRun(), remoteScheduledJob.getNextRun(), remoteScheduledJob.isExecuting());
		// Any other frequency type throws IllegalArgumentException after the base fields are set.
		if(!(remoteScheduledJob.getFrequency() instanceof FrequencyOnce)) {
			throw new IllegalArgumentException("Wrong frequency type");
		}
	}

	@Override
	public Trigger getTrigger() {
		// A repeat count of 0 means the trigger fires exactly once. The job key and trigger name
		// are the job id, and the group is the class's simple name.
		TriggerBuilder<? extends Trigger> builder = TriggerBuilder.newTrigger().forJob(getId().toString()).withIdentity(getId().toString(), getClass().getSimpleName()).withSchedule(SimpleScheduleBuilder.simpleSchedule().withRepeatCount(0));
		// A start date that is null or already past leads to an immediate firing, so the one run
		// is not lost.
		if(getStartDate() == null || getStartDate().getTime() < new Date().getTime()) {
			builder.startNow();
		} else {
            builder.startAt(getStartDate());
		}
		return builder.build();
	}

	@Override
	public RemoteScheduledJob getRemoteObject() {
		// Dates and the parameter map are copied. Null values pass through as null.
		return new RemoteScheduledJob(getId(), getName(), getJobType().toString(), isEnabled(), getStartDate() == null ? null : new Date(getStartDate().getTime()), new FrequencyOnce(), getDurationInMinutes(), getExtraParameters() == null ? null :new HashMap<>(getExtraParameters()), getLastRun() == null ? null : new Date(getLastRun().getTime()), getNextRun() == null ? null : new Date(getNextRun().getTime()), isExecuting());
	}

	/**
	 * JPA needs a no-argument constructor to load the entity.
	 */
	public ScheduledJobOnce() {}
}
