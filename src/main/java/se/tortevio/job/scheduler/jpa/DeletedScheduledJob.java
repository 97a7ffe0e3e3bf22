/*
 * Stores the name of a deleted scheduled job as a row in deleted_scheduled_job with a generated
 * id, and offers static helpers that compare job names loosely. Before comparing, names are
 * normalized for whitespace and case, so names that differ only in spacing or capitalization count
 * as equal.
 */
package se.tortevio.job.scheduler.jpa;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "deleted_scheduled_job")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DeletedScheduledJob implements Serializable {
	private static final Logger log = LogManager.getLogger(DeletedScheduledJob.class);
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	@Column(name = "id")
	private Long id;

	@Column(name = "job_name")
	private String jobName;

	public DeletedScheduledJob(String jobName) {
		this.jobName = jobName;
	}

	/**
	 * Two null names are equal, and a null name never equals a non-null one, because
	 * Objects.equals handles the nulls after normalizeName passes them through.
	 */
	public static boolean areJobNamesEqual(final String name1, final String name2) {
		return Objects.equals(normalizeName(name1), normalizeName(name2));
	}

	public static String normalizeName(final String jobName) {
		return jobName != null ? jobName.replaceAll("(\\s|\u00A0)+", " ").toLowerCase().trim() : null;
	}
}
