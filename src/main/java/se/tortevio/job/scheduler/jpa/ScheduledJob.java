/*
 * Abstract JPA entity for a job that is run on a schedule. All frequency subclasses share one
 * scheduledjob table, and the FREQUENCYTYPE discriminator column tells them apart. Each subclass
 * supplies its own Quartz trigger and its own remote representation. getScheduledJob goes the
 * other way: it turns a remote job into the subclass that matches its frequency. Extra key/value
 * parameters are kept in a separate table joined by the job id. The named queries load either
 * every job or only the jobs of one type.
 */
package se.tortevio.job.scheduler.jpa;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Trigger;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.scheduler.frequency.ScheduledJobDaily;
import se.tortevio.job.scheduler.frequency.ScheduledJobInterval;
import se.tortevio.job.scheduler.frequency.ScheduledJobMonthly;
import se.tortevio.job.scheduler.frequency.ScheduledJobOnce;
import se.tortevio.job.scheduler.frequency.ScheduledJobWeekly;

/**
 * This class represents a scheduled job.
 * It contains all the information that is needed for the job to be executed.
 */
@Entity
@Table(name = "scheduledjob")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "FREQUENCYTYPE")
@NamedQueries({
	// The jobType parameter of the second query must be a SchedulableJobType value, because the
	// column holds the enum name as a string.
	@NamedQuery(name = ScheduledJobQueries.FIND_ALL_SCHEDULEDJOBS, query = "SELECT i FROM ScheduledJob i"),
	@NamedQuery(name = ScheduledJobQueries.FIND_ALL_SCHEDULEDJOBS_WITH_MATCHING_TYPE, query = "SELECT i FROM ScheduledJob i WHERE i.jobType = :jobType") })
@Data
@AllArgsConstructor
@NoArgsConstructor
public abstract class ScheduledJob implements Serializable {
	private static final Logger log = LogManager.getLogger(ScheduledJob.class);
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	@Column(name = "ID")
	private Integer id;

	@Column(name = "NAME")
	private String name;

	@Column(name = "JOBTYPE")
	@Enumerated(EnumType.STRING)
	private SchedulableJobType jobType;

	@Column(name = "ENABLED")
	private boolean enabled;

	@Column(name = "STARTDATE")
	@Temporal(TemporalType.TIMESTAMP)
	private Date startDate;

	// An Integer rather than an int, so the duration can be null.
	@Column(name = "DURATION")
	private Integer durationInMinutes;

	// Each map entry is one row in scheduledjob_parameters. The PARAMETER column holds the key,
	// VALUE holds the value, and SCHEDULEDJOBID links the row to its job.
	@ElementCollection
	@CollectionTable(name = "scheduledjob_parameters", joinColumns = @JoinColumn(name = "SCHEDULEDJOBID"))
	@MapKeyColumn(name = "PARAMETER")
	@Column(name = "VALUE")
	private Map<String, String> extraParameters;

	@Column(name = "LASTRUN")
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastRun;

	@Column(name = "NEXTRUN")
	@Temporal(TemporalType.TIMESTAMP)
	private Date nextRun;

	@Column(name = "EXECUTING")
	private boolean executing;

	// Each frequency subclass builds the Quartz trigger that fires this job according to its own
	// schedule.
	public abstract Trigger getTrigger();

	public abstract RemoteScheduledJob getRemoteObject();

	// Picks the subclass from the runtime type of the remote job's frequency. If the frequency is
	// null or of an unlisted type, every instanceof test fails, a warning is logged and null is
	// returned, so callers must handle a null result.
	public static ScheduledJob getScheduledJob(RemoteScheduledJob remoteJob) {
		RemoteScheduledJob.Frequency frequency = remoteJob.getFrequency();
		ScheduledJob job = null;
		if(frequency instanceof RemoteScheduledJob.FrequencyDaily) {
			job = new ScheduledJobDaily(remoteJob);
		} else if(frequency instanceof RemoteScheduledJob.FrequencyInterval) {
			job = new ScheduledJobInterval(remoteJob);
		} else if(frequency instanceof RemoteScheduledJob.FrequencyMonthly) {
			job = new ScheduledJobMonthly(remoteJob);
		} else if(frequency instanceof RemoteScheduledJob.FrequencyOnce) {
			job = new ScheduledJobOnce(remoteJob);
		} else if (frequency instanceof RemoteScheduledJob.FrequencyWeekly) {
			job = new ScheduledJobWeekly(remoteJob);
		} else {
			log.warn("W70187 : Failed to convert RemoteScheduledJob to ScheduledJob");
		}

		return job;
	}

	// Only the hour and minute are taken from the given date. The day comes from the current
	// clock, and the seconds and milliseconds are left at their current values. For example, if it
	// is now day D at 15:42:10 and the date holds 08:30, the result is day D+1 at 08:30:10.
	protected Date getSameTimeTomorrow(Date date){
		Calendar currentTime = Calendar.getInstance();
		currentTime.setTime(date);
		Calendar returnTime = Calendar.getInstance();
		returnTime.set(Calendar.HOUR_OF_DAY, currentTime.get(Calendar.HOUR_OF_DAY));
		returnTime.set(Calendar.MINUTE, currentTime.get(Calendar.MINUTE));
		// Calendar.add rolls over correctly at the end of a month or year, so the last day of a
		// month moves to the first day of the next.
		returnTime.add(Calendar.DATE, 1);
		return returnTime.getTime();
	}
}
