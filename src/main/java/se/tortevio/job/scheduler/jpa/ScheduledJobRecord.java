/*
 * Keeps the history of job executions in scheduledjob_history. Each row records the job's id, its
 * type as text, the start and end times and the final status. The named queries list every record
 * with the newest first, or select the records that ended before a given cutoff.
 */
package se.tortevio.job.scheduler.jpa;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.job.SchedulableJobType;

@Entity
@Table(name = "scheduledjob_history")
@NamedQueries({
	@NamedQuery(name = ScheduledJobQueries.FIND_ALL_SCHEDULEDJOBRECORDS, query = "SELECT i FROM ScheduledJobRecord i ORDER BY i.id DESC"),
	@NamedQuery(name = ScheduledJobQueries.FIND_OLD_SCHEDULEDJOBRECORDS, query = "SELECT i FROM ScheduledJobRecord i WHERE i.endDate < :endDate") })
@Data
@NoArgsConstructor
public class ScheduledJobRecord {
	@Id
	@GeneratedValue
	@Column(name = "ID")
	private Integer id;

	@Column(name = "SCHEDULEDJOBID")
	private Integer scheduledJobId;

	@Column(name = "JOBTYPE")
	private String jobType;

	@Column(name = "STARTDATE")
	private Date startDate;

	@Column(name = "ENDDATE")
	private Date endDate;

	@Column(name = "STATUS")
	@Enumerated(EnumType.STRING)
	private Status status;

	// The type is stored through toString, so a null type throws a NullPointerException here.
	public ScheduledJobRecord(Integer scheduledJobId, SchedulableJobType type, Date startDate, Date endDate, Status status){
		this.scheduledJobId = scheduledJobId;
		this.jobType = type.toString();
		this.startDate = startDate;
		this.endDate = endDate;
		this.status = status;
	}

	// Stored by constant name, so renaming a constant stops existing rows from mapping to it.
	public enum Status {
		SUCCEEDED,
		CANCELED,
		FAILED,
	}
}
