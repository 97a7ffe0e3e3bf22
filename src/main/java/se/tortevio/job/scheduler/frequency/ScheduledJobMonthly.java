/*
 * Stores a job that runs on chosen days of the month at one time of day and turns it into a Quartz
 * cron trigger. The constructor joins the chosen days into a comma-separated string for the
 * FREQUENCYMONTHLY column. getTrigger builds the cron expression from that string and the time of
 * day. getRemoteObject splits the string back into the array.
 */
package se.tortevio.job.scheduler.frequency;

import java.util.Date;
import java.util.HashMap;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.TimeOfDay;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.Remote.RemoteScheduledJob.FrequencyMonthly;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.scheduler.jpa.ScheduledJob;

@Entity
@DiscriminatorValue("MONTHLY")
public class ScheduledJobMonthly extends ScheduledJob {
	/**
	 * Comma-joined days of the month, for example "1,15". This text goes straight into the cron
	 * day-of-month field.
	 */
	@Column(name="FREQUENCYMONTHLY")
	private String daysInMonth;
	
	public ScheduledJobMonthly(RemoteScheduledJob remoteScheduledJob) {
		super(remoteScheduledJob.getId(), remoteScheduledJob.getName(), SchedulableJobType.valueOf(remoteScheduledJob.getType()), 
				remoteScheduledJob.isEnabled(), remoteScheduledJob.getStartDate(), 
				remoteScheduledJob.getDurationInMinutes(), remoteScheduledJob.getExtraParameters(),
				remoteScheduledJob.getLastRun(), remoteScheduledJob.getNextRun(), remoteScheduledJob.isExecuting());
		if(!(remoteScheduledJob.getFrequency() instanceof FrequencyMonthly)) {
			throw new IllegalArgumentException("Wrong frequency type");
		}
		this.daysInMonth = StringUtils.join(((FrequencyMonthly) remoteScheduledJob.getFrequency()).getDaysInMonth(), ",");
	}
	
	@Override
	public Trigger getTrigger() {
		// The schedule is attached only after the cron text is built below.
		TriggerBuilder<Trigger> builder = TriggerBuilder.newTrigger().forJob(getId().toString()).withIdentity(getId().toString(), getClass().getSimpleName());
		TimeOfDay timeOfDay;
		if(getStartDate() == null) {
			// With no start date, the time of day is taken five seconds ahead of now. On a
			// matching day, the first firing therefore falls just after startNow rather than just
			// before it.
			timeOfDay = TimeOfDay.hourAndMinuteAndSecondFromDate(new Date(System.currentTimeMillis() + 5000));
			builder.startNow();
		} else {
			timeOfDay = TimeOfDay.hourAndMinuteAndSecondFromDate(getStartDate());
            builder.startAt(getStartDate());
		}
		// Quartz cron fields are second, minute, hour, day-of-month, month, day-of-week. Quartz
		// needs '?' in one of the two day fields. Example: start 14:30:00 with days "1,15" gives
		// "0 30 14 1,15 * ?".
		StringBuilder cron = new StringBuilder();
		cron.append(timeOfDay.getSecond()).append(' ');
		cron.append(timeOfDay.getMinute()).append(' ');
		cron.append(timeOfDay.getHour()).append(' ');
		cron.append(daysInMonth).append(' ');
		cron.append('*').append(' ');
		cron.append('?');
		// Missed firings are skipped rather than run late.
		builder.withSchedule(CronScheduleBuilder.cronSchedule(cron.toString()).withMisfireHandlingInstructionDoNothing());
		return builder.build();
	}

	@Override
	public RemoteScheduledJob getRemoteObject() {
		// The days go back as the split strings, without parsing them into numbers.
		return new RemoteScheduledJob(getId(), getName(), getJobType().toString(), isEnabled(), getStartDate() == null ? null : new Date(getStartDate().getTime()), new FrequencyMonthly(daysInMonth.split(",")), getDurationInMinutes(), getExtraParameters() == null ? null :new HashMap<>(getExtraParameters()), getLastRun() == null ? null : new Date(getLastRun().getTime()), getNextRun() == null ? null : new Date(getNextRun().getTime()), isExecuting());
	}

	public ScheduledJobMonthly() {}
}
