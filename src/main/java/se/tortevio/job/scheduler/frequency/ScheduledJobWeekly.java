/*
 * Stores a job that runs on chosen weekdays at one time of day and builds its Quartz cron trigger.
 * The constructor joins the weekday numbers into a comma-separated string for the FREQUENCYWEEKLY
 * column. getTrigger puts that string into the cron day-of-week field, at the time of day taken
 * from the start date. getRemoteObject parses the string back into Integers through
 * getDaysOfWeekSet.
 */
package se.tortevio.job.scheduler.frequency;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.TimeOfDay;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.Remote.RemoteScheduledJob.FrequencyWeekly;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.scheduler.jpa.ScheduledJob;

@Entity
@DiscriminatorValue("WEEKLY")
public class ScheduledJobWeekly extends ScheduledJob {
	/**
	 * Comma-joined weekday numbers. They are written unchanged into the cron day-of-week field and
	 * parsed as integers when the remote object is created.
	 */
	@Column(name="FREQUENCYWEEKLY")
	private String daysOfWeek;
	
	public ScheduledJobWeekly(RemoteScheduledJob remoteScheduledJob) {
		super(remoteScheduledJob.getId(), remoteScheduledJob.getName(), SchedulableJobType.valueOf(remoteScheduledJob.getType()), 
				remoteScheduledJob.isEnabled(), remoteScheduledJob.getStartDate(), 
				remoteScheduledJob.getDurationInMinutes(), remoteScheduledJob.getExtraParameters(),
				remoteScheduledJob.getLastRun(), remoteScheduledJob.getNextRun(), remoteScheduledJob.isExecuting());
		if(!(remoteScheduledJob.getFrequency() instanceof FrequencyWeekly)) {
			throw new IllegalArgumentException("Wrong frequency type");
		}
		// StringUtils.join turns the Integer array into text such as "2,4".
		this.daysOfWeek = StringUtils.join(((FrequencyWeekly) remoteScheduledJob.getFrequency()).getDaysInWeek(), ",");
	}

	@Override
	public Trigger getTrigger() {
		TriggerBuilder<Trigger> builder = TriggerBuilder.newTrigger().forJob(getId().toString()).withIdentity(getId().toString(), getClass().getSimpleName());
		TimeOfDay timeOfDay;
		if(getStartDate() == null) {
			// With no start date, the time of day is taken five seconds ahead of now. On a
			// matching weekday, the first firing therefore falls after startNow.
			timeOfDay = TimeOfDay.hourAndMinuteAndSecondFromDate(new Date(System.currentTimeMillis() + 5000));
			builder.startNow();
		} else {
			timeOfDay = TimeOfDay.hourAndMinuteAndSecondFromDate(getStartDate());
            builder.startAt(getStartDate());
		}
		// Quartz cron fields are second, minute, hour, day-of-month, month, day-of-week.
		// Day-of-month is '?' because the weekdays decide the firing days. Example: start 14:30:00
		// with days "2,4" gives "0 30 14 ? * 2,4".
		StringBuilder cron = new StringBuilder();
		cron.append(timeOfDay.getSecond()).append(' ');
		cron.append(timeOfDay.getMinute()).append(' ');
		cron.append(timeOfDay.getHour()).append(' ');
		cron.append('?').append(' ');
		cron.append('*').append(' ');
		cron.append(daysOfWeek);
		// Missed firings are skipped rather than run late.
		builder.withSchedule(CronScheduleBuilder.cronSchedule(cron.toString()).withMisfireHandlingInstructionDoNothing());
		return builder.build();
	}

	@Override
	public RemoteScheduledJob getRemoteObject() {
		// The weekdays come from getDaysOfWeekSet, so their order in the array follows the HashSet
		// and not the stored string.
		return new RemoteScheduledJob(getId(), getName(), getJobType().toString(), isEnabled(), getStartDate() == null ? null : new Date(getStartDate().getTime()), new FrequencyWeekly(getDaysOfWeekSet().toArray(new Integer[0])), getDurationInMinutes(), getExtraParameters() == null ? null :new HashMap<>(getExtraParameters()), getLastRun() == null ? null : new Date(getLastRun().getTime()), getNextRun() == null ? null : new Date(getNextRun().getTime()), isExecuting());
	}

	/**
	 * Splits the stored string on commas and parses each part. Repeated numbers collapse into one
	 * entry, and a part that is not a number throws NumberFormatException.
	 */
	private Set<Integer> getDaysOfWeekSet() {
		Set<Integer> dowSet = new HashSet<Integer>();
		for(String dow : daysOfWeek.split(",")) {
			dowSet.add(Integer.parseInt(dow));
		}
		return dowSet;
	}

	/**
	 * JPA needs a no-argument constructor to load the entity.
	 */
	public ScheduledJobWeekly() {}
}
