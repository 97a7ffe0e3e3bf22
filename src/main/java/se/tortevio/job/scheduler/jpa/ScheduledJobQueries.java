package se.tortevio.job.scheduler.jpa;

/**
 * Utility class to keep track of the queries that are used.
 * Also defines the names of the queries.
 */
public class ScheduledJobQueries {
	public static final String FIND_ALL_SCHEDULEDJOBS = "ScheduledJobQueries.FindAllScheduledJobs";
	public static final String FIND_ALL_SCHEDULEDJOBS_WITH_MATCHING_TYPE = "ScheduledJobQueries.FindAllScheduledJobsWithMatchingType";
	public static final String FIND_ALL_SCHEDULEDJOBRECORDS = "ScheduledJobQueries.FindAllScheduledJobRecords";
	public static final String FIND_OLD_SCHEDULEDJOBRECORDS = "ScheduledJobQueries.FindOldScheduledJobRecords";
}
