/*
 * Stores a job that runs once a day and turns it into a Quartz trigger. The constructor copies a
 * RemoteScheduledJob into the base entity and accepts only a daily frequency. getTrigger works out
 * the first firing from the start date and then repeats every calendar day. getRemoteObject turns
 * the entity back into the remote form.
 */
package se.tortevio.job.scheduler.frequency;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.quartz.CalendarIntervalScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.Remote.RemoteScheduledJob.FrequencyDaily;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.scheduler.jpa.ScheduledJob;

@Entity
@DiscriminatorValue("DAILY")
public class ScheduledJobDaily extends ScheduledJob {
	public ScheduledJobDaily(RemoteScheduledJob remoteScheduledJob) {
		super(remoteScheduledJob.getId(), remoteScheduledJob.getName(), SchedulableJobType.valueOf(remoteScheduledJob.getType()), 
				remoteScheduledJob.isEnabled(), remoteScheduledJob.getStartDate(), 
				remoteScheduledJob.getDurationInMinutes(), remoteScheduledJob.getExtraParameters(),
				remoteScheduledJob.getLastRun(), remoteScheduledJob.getNextRun(), remoteScheduledJob.isExecuting());
		// Java requires the super call to come first, so this check runs only after the base
		// fields are set. A non-daily frequency throws IllegalArgumentException, and so does an
		// unknown type name through valueOf.
		if(!(remoteScheduledJob.getFrequency() instanceof FrequencyDaily)) {
			throw new IllegalArgumentException("Wrong frequency type");
		}
	}
	
	@Override
	public Trigger getTrigger() {
		// The job key and the trigger name are the job id, and the group is the class's simple
		// name. Firings stay at the same wall-clock hour across daylight-saving changes, and
		// missed firings are skipped.
		TriggerBuilder<? extends Trigger> builder = TriggerBuilder.newTrigger().forJob(getId().toString()).withIdentity(getId().toString(), getClass().getSimpleName()).withSchedule(CalendarIntervalScheduleBuilder.calendarIntervalSchedule().withIntervalInDays(1).preserveHourOfDayAcrossDaylightSavings(true).withMisfireHandlingInstructionDoNothing());
		Date now = new Date();
		if(getStartDate() == null) { 
			builder.startNow();
		} else {
			// Example: a start of today 08:00 with now at 09:00 takes this branch. A start later
			// today, or on any other date, goes to startAt unchanged.
			if(startDateIsToday(now) && startTimeHasPassed(now)) {
                builder.startAt(getSameTimeTomorrow(getStartDate())); // start it tomorrow
			} else {
				builder.startAt(getStartDate());
			}
		}
		return builder.build();
	}

	private boolean startTimeHasPassed(Date now) {
		return now.getTime() > getStartDate().getTime();
	}
	
	private boolean startDateIsToday(Date now) {
		// Comparing yyyyMMdd strings compares only the calendar day, in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(getStartDate()).equals(sdf.format(now));
	}

	@Override
	public RemoteScheduledJob getRemoteObject() {
		// Dates and the parameter map are copied so the returned object shares no mutable state
		// with the entity. Null values stay null.
		return new RemoteScheduledJob(getId(), getName(), getJobType().toString(), isEnabled(), getStartDate() == null ? null : new Date(getStartDate().getTime()), new FrequencyDaily(), getDurationInMinutes(), getExtraParameters() == null ? null :new HashMap<>(getExtraParameters()), getLastRun() == null ? null : new Date(getLastRun().getTime()), getNextRun() == null ? null : new Date(getNextRun().getTime()), isExecuting());
	}

	public ScheduledJobDaily() {}
}
