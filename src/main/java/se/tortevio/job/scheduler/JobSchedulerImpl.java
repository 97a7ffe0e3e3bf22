/*
 * Keeps the Quartz job scheduler and the stored scheduled-job rows in step, and records a history
 * of job runs. initialize gets the JOB scheduler from the store, installs the factory so Quartz
 * gets job instances from the Spring context, starts it, and replays every stored job through
 * startAllJobs. scheduleJob persists a job, replaces any existing trigger, and writes back the
 * next fire time and start date. stopScheduledJob clears a job's executing flag, adds a history
 * record and raises an alert on failure. Writes are bracketed by requireTransaction and
 * endTransaction, and most reads release the entity manager afterwards.
 */
package se.tortevio.job.scheduler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.Remote.RemoteScheduledJobRecord;
import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.job.SchedulableJob;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.scheduler.frequency.ScheduledJobOnce;
import se.tortevio.job.scheduler.jpa.ScheduledJob;
import se.tortevio.job.scheduler.jpa.ScheduledJobRecord;
import se.tortevio.job.scheduler.jpa.dao.ScheduledJobDAO;
import se.tortevio.job.scheduler.jpa.dao.ScheduledJobRecordDAO;
import se.tortevio.jpa.TransactionBaseImpl;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.jpa.exception.PricerDBException;
import se.tortevio.jpa.exception.PricerNoResultException;
import se.tortevio.jpa.repositories.DeletedScheduledJobRepository;
import se.tortevio.quartz.SchedulerStore;
import se.tortevio.quartz.Schedulers;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;

/**
 * Scheduler service for scheduling and running jobs
 */

@Service("JobScheduler")
public class JobSchedulerImpl extends TransactionBaseImpl implements JobSchedulerInternal {

	private static final Logger log = LogManager.getLogger(JobSchedulerImpl.class);

	/**
	 * Assigned only in initialize; scheduleJob and removeScheduledJob skip their Quartz calls
	 * while it is null.
	 */
	private Scheduler scheduler;
	private ScheduledJobDAO scheduledJobDAO;
	private DeletedScheduledJobRepository deletedScheduledJobRepository;
	private ScheduledJobRecordDAO scheduledJobRecordDAO;
	private SchedulerStore schedulerStore;
	/**
	 * Serves as the Quartz job factory, and also supplies the job instances that
	 * getAllSchedulableJobs and startAllJobs inspect.
	 */
	private ScheduledJobFactory pricerScheduledJobFactory;
	private ServerAlertServiceInternal alertService;

	/**
	 * The scheduler is not injected here; it is looked up in initialize.
	 */
	@Autowired
	public JobSchedulerImpl(ScheduledJobDAO scheduledJobDAO, DeletedScheduledJobRepository deletedScheduledJobRepository,
			ScheduledJobRecordDAO scheduledJobRecordDAO, SchedulerStore schedulerStore,
			ScheduledJobFactory pricerScheduledJobFactory, ServerAlertServiceInternal alertService) {
		super();
		this.scheduledJobDAO = scheduledJobDAO;
		this.deletedScheduledJobRepository = deletedScheduledJobRepository;
		this.scheduledJobRecordDAO = scheduledJobRecordDAO;
		this.schedulerStore = schedulerStore;
		this.pricerScheduledJobFactory = pricerScheduledJobFactory;
		this.alertService = alertService;
	}

	/**
	 * Lets static callers reach the Spring-managed bean registered for the JobSchedulerInternal
	 * interface rather than a new instance.
	 */
	public static JobSchedulerInternal getSingleton() {
		return PricerApplicationContextHolder.getBean(JobSchedulerInternal.class);
	}

	/**
	 * Initialize the job scheduler and start the actual execution of scheduled
	 * jobs
	 * 
	 * @throws InitializationException
	 */
	@Override
	public void initialize() throws InitializationException {
		try {
			// The factory is set before start so that every fired trigger gets its job instance
			// from the Spring context.
			scheduler = schedulerStore.getScheduler(Schedulers.JOB);
			scheduler.setJobFactory(pricerScheduledJobFactory);
			scheduler.start();
			startAllJobs();
		} catch (SchedulerException e) {
			log.debug("L44431 : Exception while initializing Job service.", e);
			throw new InitializationException("Exception while initializing Job service.", e);
		}
		// The hook is registered only after startup succeeded; it calls shutdown, which does not
		// wait for running jobs.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				shutdown();
			} catch (SchedulerException e) {
				log.warn("W70184 : Job scheduler shutdown failed", e);
			}
		}));
	}

	/**
	 * Shutdown the job scheduler and prevent new jobs from starting. Any running
	 * jobs will keep running
	 * 
	 * @throws SchedulerException
	 */
	@Override
	public void shutdown() throws SchedulerException {
		// false tells Quartz not to wait for executing jobs to complete.
		scheduler.shutdown(false);
	}

	/**
	 * Add a job to the scheduler
	 * 
	 * @param remoteJob
	 *            the new job that will be added to the scheduler
	 */
	@Override
	public boolean scheduleJob(RemoteScheduledJob remoteJob) throws SchedulerException {
		// A null id on the converted entity marks a job that has never been stored.
		ScheduledJob job = ScheduledJob.getScheduledJob(remoteJob);
		
		// Don't allow rescheduling a job while it's running.
		if (job.getId() != null) {
			try {
				// The stored executing flag decides; returning false leaves both the database and
				// Quartz untouched.
				RemoteScheduledJob storedJob = getScheduledJob(job.getId());
				if (storedJob.isExecuting()) {
					return false;
				}
			} catch (PricerNoResultException e) {
				// Not found in the db, will be inserted when merged.
			}
		}
		
		// Merge the job in the database
		try {
			// The first merge gives a new job its id, which the Quartz job identity below needs;
			// if it fails, nothing is scheduled.
			mergeScheduledJob(job);
		} catch (Exception e) {
			log.error("L46607 : Exception occured when merging scheduled job", e);
			return false;
		}

		Trigger trigger = job.getTrigger();

		// Remove scheduled job if already exists
		if (scheduler != null && scheduler.checkExists(trigger.getKey())) {
			scheduler.unscheduleJob(trigger.getKey());
		}
		// Stays null for a disabled job or when there is no scheduler, so the stored next run is
		// cleared.
		Date nextFire = null;

		// Schedule the job if it is enabled
		if (scheduler != null && job.isEnabled()) {
			// The Quartz job identity is the database id as text, and the entity travels in the
			// job data map under the key scheduledJob.
			JobDetail newJob = JobBuilder.newJob(job.getJobType().getJobClass())
					.withIdentity(job.getId().toString()).build();
			newJob.getJobDataMap().put("scheduledJob", job);
			scheduler.scheduleJob(newJob, trigger);
			// Next fire time after now; for example, a trigger repeating hourly from 10:00 that is
			// checked at 10:20 gives 11:00.
			nextFire = trigger.getFireTimeAfter(new Date());
		}

		// Update next scheduled time
		job.setNextRun(nextFire);

		// Update scheduled start time
		job.setStartDate(trigger.getStartTime());

		// Merge the job in the database
		mergeScheduledJob(job);

		return true;
	}

	/**
	 * return a list of all the types of jobs that can be scheduled.
	 * 
	 * @throws Exception
	 */
	@Override
	public List<RemoteSchedulableJob> getAllSchedulableJobs() throws Exception {
		// One entry per job type, built from a factory instance's hasDuration and extra
		// parameters; a type that fails with either caught exception is logged and left out.
		List<RemoteSchedulableJob> result = new ArrayList<RemoteSchedulableJob>();

		for (SchedulableJobType j : SchedulableJobType.values()) {
			try {
				SchedulableJob job = pricerScheduledJobFactory.newJob(j.getJobClass());
				result.add(new RemoteSchedulableJob(j.toString(), job.hasDuration(), job.getExtraParameters()));
			} catch (IllegalAccessException | InstantiationException e) {
				log.error("E70183 : Exception occurred when trying to create job " + j, e);
			}
		}
		return result;
	}

	/**
	 * Get a list of all the scheduled jobs
	 * 
	 * @return the scheduled jobs
	 */
	@Override
	public List<RemoteScheduledJob> getAllScheduledJobs() {
		// Entities are converted to remote objects before the entity manager is released.
		List<RemoteScheduledJob> jobs = new ArrayList<RemoteScheduledJob>();
		try {
			for (ScheduledJob j : scheduledJobDAO.getAll()) {
				jobs.add(j.getRemoteObject());
			}
		} finally {
			releaseEntityManager();
		}

		return jobs;
	}

	@Override
	public RemoteScheduledJob getScheduledJob(int id) throws PricerNoResultException {
		try {
			// A missing id surfaces as PricerNoResultException, which scheduleJob and
			// mergeScheduledJob catch.
			return scheduledJobDAO.find(id, true).getRemoteObject();
		} finally {
			releaseEntityManager();
		}
	}

	@Override
	public void removeScheduledJob(int id) throws SchedulerException {
		try {
			// Unschedules the trigger, deletes the row and marks the job name as deleted; an
			// unknown id is only logged.
			requireTransaction();
			ScheduledJob job = null;

			try {
				job = scheduledJobDAO.find(id, false);
				// Covers a lookup that returns null instead of throwing; in both cases nothing is
				// removed.
				if (job == null) {
					return;
				}
				Trigger trigger = job.getTrigger();
				// Remove scheduled job if already exists
				if (scheduler != null && scheduler.checkExists(trigger.getKey())) {
					scheduler.unscheduleJob(trigger.getKey());
				}
				scheduledJobDAO.remove(job);
				// mergeScheduledJob clears this mark when a job with the same name is saved again.
				deletedScheduledJobRepository.markJobNameAsDeleted(job.getName());
			} catch (PricerNoResultException e) {
				log.warn("W70207 : Failed to remove ScheduledJob id " + id + ", the id doesn't seem to exist");
			}
		} catch (PricerDBException e) {
			// Database errors are logged and not rethrown; endTransaction still runs.
			log.error("E70182 : Exception occurred when trying to remove job id " + id);
		} finally {
			endTransaction();
		}
	}

	@Override
	public void runJobImmediately(int id) throws SchedulerException {
		// Fires the job now, independently of its schedule, using the job key carried by the
		// entity's trigger; an unknown id is only logged.
		ScheduledJob job = null;
		try {
			job = scheduledJobDAO.find(id, false);
		} catch (PricerNoResultException e) {
			log.warn("L45271 : Failed to run ScheduledJob with id {}, the id doesn't seem to exist", id);
		}
		if (job != null) {
			JobKey jobKey = job.getTrigger().getJobKey();
			scheduler.triggerJob(jobKey);
		}
	}

	/**
	 * Persists one history record inside its own requireTransaction and endTransaction bracket.
	 */
	private void addRecordToHistory(ScheduledJobRecord record) {
		try {
			requireTransaction();
			scheduledJobRecordDAO.merge(record);
		} finally {
			endTransaction();
		}
	}

	/**
	 * Remove all the job records older than the given number of days
	 */
	@Override
	public void removeOldHistoryRecords(int numDays) {
		try {
			requireTransaction();
			// The cutoff is now minus numDays; for example, numDays 7 at noon on a Friday removes
			// records dated before noon on the previous Friday, and 0 means before now.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, -numDays);
			for (ScheduledJobRecord r : scheduledJobRecordDAO.getAllRecordsBeforeDate(cal.getTime())) {
				try {
					// A failed removal is logged, and the loop goes on with the next record.
					scheduledJobRecordDAO.remove(r);
				} catch (PricerDBException e) {
					log.error("E70181 : Exception occurred when trying to remove old history records");
				}
			}
		} finally {
			endTransaction();
		}
	}

	@Override
	public List<RemoteScheduledJobRecord> getScheduledJobHistory() {
		List<RemoteScheduledJobRecord> history = new ArrayList<RemoteScheduledJobRecord>();
		try {
			requireTransaction();

			// Each record's job name is looked up by id, so records of removed jobs keep a null
			// name.
			for (ScheduledJobRecord r : scheduledJobRecordDAO.getAll()) {
				String name = null;
				try {
					ScheduledJob job = scheduledJobDAO.find(r.getScheduledJobId(), false);
					if (job != null) {
						name = job.getName();
					}
				} catch (PricerNoResultException e) {
					// Just leave name = null if job is not found
				}

				history.add(new RemoteScheduledJobRecord(r.getScheduledJobId(), name, r.getJobType(), r.getStartDate(),
						r.getEndDate(), r.getStatus().toString()));
			}

		} finally {
			endTransaction();
			// Both the transaction and the entity manager are closed because this read runs inside
			// a transaction.
			releaseEntityManager();
		}
		return history;
	}

	@Override
	public boolean isJobTypeRunning(SchedulableJobType type) {
		// Ensure that there are no running scheduledjobs with this job
		// type
		try {
			// Returns true at the first job of this type whose stored executing flag is set; no
			// jobs or no match gives false.
			Iterator<ScheduledJob> iterator = scheduledJobDAO.getAllWithMatchingType(type).iterator();
			while (iterator.hasNext()) {
				ScheduledJob j = iterator.next();
				if (j.isExecuting()) {
					return true;
				}
			}
		} finally {
			releaseEntityManager();
		}
		return false;
	}

	@Override
	public void mergeScheduledJob(ScheduledJob scheduledJob) {
		// When the job is renamed, its old name is marked deleted, and on success the current name
		// is marked not deleted.
		try {
			requireTransaction();

			Integer id = scheduledJob.getId();
			if (id != null) {
				try {
					RemoteScheduledJob oldJob = getScheduledJob(id);
					if (!Objects.equals(oldJob.getName(), scheduledJob.getName())) {
						deletedScheduledJobRepository.markJobNameAsDeleted(oldJob.getName());
					}
				} catch (PricerNoResultException e) {
					log.warn("L46616 : Couldn't find job with id " + id, e);
				}
			}
			// The DAO's merge may return an entity with a different id, so the passed job is
			// updated and callers such as scheduleJob see the stored id.
			Integer newId = scheduledJobDAO.merge(scheduledJob).getId();
			scheduledJob.setId(newId);

			// Remove the old row if the merge produced a new id
			if (id != null && !id.equals(newId)) {
				try {
					scheduledJobDAO.remove(scheduledJobDAO.find(id, true));
				} catch (PricerDBException e) {
					log.error("E70180 : Exception occurred when trying to remove job id " + id);
				}
			}
			deletedScheduledJobRepository.markJobNameAsNotDeleted(scheduledJob.getName());
		} finally {
			// The nested finally makes releaseEntityManager run even when endTransaction throws.
			try {
				endTransaction();
			} finally {
				releaseEntityManager();
			}
		}
	}

	@Override
	public void stopScheduledJob(int id, ScheduledJobRecord.Status status) {
		// Clears the executing flag and records a history entry from the job's lastRun to now with
		// the given status; FAILED also adds a warning alert with the job name as its message
		// argument.
		try {
			requireTransaction();
			ScheduledJob scheduledJob = scheduledJobDAO.find(id, false);
			if (scheduledJob == null) {
				log.warn("L46296 : Trying to stop scheduled job with id '{}' but no job with that id exists in the database.", id);
				return;
			}

			scheduledJob.setExecuting(false);
			scheduledJobDAO.merge(scheduledJob);

			// Add to job history
			ScheduledJobRecord r = new ScheduledJobRecord(scheduledJob.getId(), scheduledJob.getJobType(),
					scheduledJob.getLastRun(), new Date(), status);
			addRecordToHistory(r);

			log.info("I70178 : Finished execution of " + scheduledJob.getJobType() + ", with status " + status);
			
			if (status == ScheduledJobRecord.Status.FAILED) {
				alertService.addOnlyAlert(new ServerAlert(AlertSeverity.WARNING, AlertName.ScheduledJob, true, "alert.message.scheduledJob", new Object[] { scheduledJob.getName() }));
			}

		} catch (PricerNoResultException e) {
			log.warn("L44975 : Failed to stop running scheduled job", e);
		} finally {
			endTransaction();
		}
	}

	/**
	 * Start all scheduled jobs after setting all isRunning to false in the
	 * database
	 */
	private void startAllJobs() throws SchedulerException {
		List<RemoteScheduledJob> jobs = getAllScheduledJobs();
		for (RemoteScheduledJob j : jobs) {
			ScheduledJob job = ScheduledJob.getScheduledJob(j);

			// Disable "Once" jobs if they are from the past
			if (job instanceof ScheduledJobOnce && job.isEnabled() && job.getStartDate().getTime() < new Date().getTime()) {
				log.warn("L45068 : Missed scheduled execution time for job '" + job.getName() + "'. (Was scheduled for " + job.getStartDate() + ")");
				job.setEnabled(false);
				mergeScheduledJob(job);
			} else {
				// Job is in a bad position, i.e: running even if no server or thread is running
				if (job.isExecuting()) {
					SchedulableJob schedulableJob = pricerScheduledJobFactory.newJob(job.getJobType().getJobClass());
					schedulableJob.safeCleanup(job.getId(), job.getExtraParameters());
					job.setExecuting(false);
					mergeScheduledJob(job);
					
					ScheduledJobRecord.Status status = ScheduledJobRecord.Status.CANCELED;
					
					addRecordToHistory(new ScheduledJobRecord(job.getId(), job.getJobType(), job.getLastRun(), new Date(), status));

					log.info("I70186 : Finished execution of " + job.getJobType() + ", with status " + status);
				}

				// Schedule jobs that are enabled
				scheduleJob(job.getRemoteObject());
			}

		}
	}
}
