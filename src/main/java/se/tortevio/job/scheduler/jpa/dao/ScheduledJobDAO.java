package se.tortevio.job.scheduler.jpa.dao;

import java.util.List;

import org.springframework.stereotype.Repository;

import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.scheduler.jpa.ScheduledJob;
import se.tortevio.jpa.PricerDAOBase;

/**
 * Jpa DAO class for ScheduledJob entity.
 */
@Repository("ScheduledJobDAO")
public class ScheduledJobDAO extends PricerDAOBase<ScheduledJob>
{
	/**
	 * Constructor for ScheduledJob entity DAO.
	 */
	public ScheduledJobDAO()
	{
		// Binds the base DAO to ScheduledJob, so the untyped query and find results of the base
		// class are cast to this type.
		super(ScheduledJob.class);
	}

	/**
	 * Get all ScheduledJob entities.
	 * 
	 * @return A list of ScheduledJobs.
	 */
	@Override
	public List<ScheduledJob> getAll()
	{
		return super.getAll("ScheduledJobQueries.FindAllScheduledJobs");
	}

	/**
	 * Get all ScheduledJob entities of a specific type.
	 * 
	 * @param type The job type.
	 * @return The matching ScheduledJob entities.
	 */
	public List<ScheduledJob> getAllWithMatchingType(final SchedulableJobType type)
	{
		// The type is bound under the name "jobType", which must match the parameter declared in
		// the named query. No match gives an empty list.
		return super.getAll("ScheduledJobQueries.FindAllScheduledJobsWithMatchingType", "jobType", type);
	}
}
