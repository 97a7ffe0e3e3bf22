/*
 * Stores a job that repeats every fixed number of minutes and builds its Quartz trigger. The
 * constructor takes the interval from a FrequencyInterval and keeps it in frequencyMinutes.
 * getTrigger repeats forever at that interval. When the start date has passed, getTrigger moves
 * the first firing to the next interval boundary after now, counted from the start date.
 * getRemoteObject rebuilds the remote form from the same field.
 */
package se.tortevio.job.scheduler.frequency;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.Remote.RemoteScheduledJob.FrequencyInterval;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.scheduler.jpa.ScheduledJob;

@Entity
@DiscriminatorValue("INTERVAL")
public class ScheduledJobInterval extends ScheduledJob {
	/**
	 * Holds the interval in minutes. It is read both when a trigger is built and when the remote
	 * object is created.
	 */
	@Column(name="FREQUENCYINTERVAL")
	private Integer frequencyMinutes;
	
	public ScheduledJobInterval(RemoteScheduledJob remoteScheduledJob) {
		super(remoteScheduledJob.getId(), remoteScheduledJob.getName(), SchedulableJobType.valueOf(remoteScheduledJob.getType()), 
				remoteScheduledJob.isEnabled(), remoteScheduledJob.getStartDate(), 
				remoteScheduledJob.getDurationInMinutes(), remoteScheduledJob.getExtraParameters(),
				remoteScheduledJob.getLastRun(), remoteScheduledJob.getNextRun(), remoteScheduledJob.isExecuting());
		// A mismatched frequency throws before the cast on the next line can fail.
		if(!(remoteScheduledJob.getFrequency() instanceof FrequencyInterval)) {
			throw new IllegalArgumentException("Wrong frequency type");
		}
		this.frequencyMinutes = ((FrequencyInterval) remoteScheduledJob.getFrequency()).getIntervalInMinutes();
	}

	@Override
	public Trigger getTrigger() {
		// The job key and trigger name are the job id, and the group is the class's simple name,
		// as in the other frequency types.
		TriggerBuilder<? extends Trigger> builder = TriggerBuilder.newTrigger().forJob(getId().toString()).withIdentity(getId().toString(), getClass().getSimpleName()).withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMinutes(frequencyMinutes).repeatForever());
		Date now = new Date();
		if(getStartDate() == null) {
			builder.startNow();
		} else {
			if(getStartDate().getTime() < now.getTime()) { // it is in the past, so calculate at which point it would be firing if it was this interval in the future
				// Integer division truncates to whole minutes elapsed.
				long minutesSinceStartTime = (now.getTime() - getStartDate().getTime()) / 1000 / 60;
				int myFrequencyInMinutes = frequencyMinutes;
				// Adding one moves past the current cycle. Example: start 10:00, now 10:25,
				// interval 10 gives 25/10+1 = 3, so the first firing is at 10:30.
				int numberOfCyclesRun = (int)(minutesSinceStartTime / myFrequencyInMinutes + 1);
				Calendar c = Calendar.getInstance();
				c.setTime(getStartDate());
				c.add(Calendar.MINUTE, myFrequencyInMinutes * numberOfCyclesRun);
				builder.startAt(c.getTime());
			} else {
				// it is in the future, so set the trigger to start at a future time
				builder.startAt(getStartDate());
			}
		}
		return builder.build();
	}

	@Override
	public RemoteScheduledJob getRemoteObject() {
		// Copies the dates and parameters so the caller cannot change the entity's state.
		return new RemoteScheduledJob(getId(), getName(), getJobType().toString(), isEnabled(), getStartDate() == null ? null : new Date(getStartDate().getTime()), new FrequencyInterval(frequencyMinutes), getDurationInMinutes(), getExtraParameters() == null ? null :new HashMap<>(getExtraParameters()), getLastRun() == null ? null : new Date(getLastRun().getTime()), getNextRun() == null ? null : new Date(getNextRun().getTime()), isExecuting());
	}

	public ScheduledJobInterval() {}
}
