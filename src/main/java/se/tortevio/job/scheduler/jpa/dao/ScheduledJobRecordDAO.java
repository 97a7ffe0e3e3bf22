package se.tortevio.job.scheduler.jpa.dao;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

import se.tortevio.job.scheduler.jpa.ScheduledJobRecord;
import se.tortevio.jpa.PricerDAOBase;

/**
 * Jpa DAO class for ScheduledJobRecord entity.
 */
@Repository("ScheduledJobRecordDAO")
public class ScheduledJobRecordDAO extends PricerDAOBase<ScheduledJobRecord>
{
	/**
	 * Constructor for ScheduledJobRecord entity DAO.
	 */
	public ScheduledJobRecordDAO()
	{
		super(ScheduledJobRecord.class);
	}

	/**
	 * Get all ScheduledJobRecord entities.
	 * 
	 * @return A list of ScheduledJobRecords.
	 */
	@Override
	public List<ScheduledJobRecord> getAll()
	{
		// Uses the named query from the ScheduledJobQueries group instead of the generic query the
		// base builds from the class name.
		return super.getAll("ScheduledJobQueries.FindAllScheduledJobRecords");
	}

	/**
	 * Get all ScheduledJobRecord entities with end date before specified date.
	 * 
	 * @param date The date to compare the end date with.
	 * @return A list of ScheduledJobRecords.
	 */
	public List<ScheduledJobRecord> getAllRecordsBeforeDate(final Date date)
	{
		// The date is bound under the name "endDate", which must match the named query's
		// parameter. An empty list means no record qualified.
		return super.getAll("ScheduledJobQueries.FindOldScheduledJobRecords", "endDate", date);
	}
}
