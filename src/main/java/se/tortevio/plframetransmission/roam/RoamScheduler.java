/*
 * Registers one Quartz job with three triggers, one per roam level, on the ROAM scheduler, and
 * handles each firing by passing that trigger's level to the roam arbitrator's sweepLevel.
 * schedule builds the job and the triggers from the values in RoamingConfigInfo, so
 * RoamingConfigInfo.load must have run before it; until then every interval and start time it
 * reads is 0. The job detail kept by schedule is the state shared with logNextRoamTime, which
 * reads the job's triggers back from the same scheduler. execute and isTriggerFor depend on the
 * trigger keys built in schedule: name equal to the level name, group "roam".
 */
package se.tortevio.plframetransmission.roam;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CalendarIntervalScheduleBuilder;
import org.quartz.DateBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.globalenum.RoamLevel;
import se.tortevio.basesupport.util.DateUtil;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.plframetransmission.TransmissionRequestServiceInternal;
import se.tortevio.quartz.SchedulerStore;
import se.tortevio.quartz.Schedulers;

/**
 * The {@code RoamScheduler} is responsible for the roaming (re-sending) of pl frame data.
 */
public class RoamScheduler implements Job
{

	private static final Logger logger = LogManager.getLogger(RoamScheduler.class);
	/**
	 * Major version of roaming.
	 */
	public static final int majorVersion = 1;
	/**
	 * Minor version of roaming.
	 */
	public static final int minorVersion = 1;

	/**
	 * The start year of roaming
	 */
	public static final int startYear = 2016;
	
	/**
	 * Set by schedule and read by logNextRoamTime to find this job's triggers; it stays null until
	 * schedule has run.
	 */
	private static JobDetail roamJobDetail;

	/**
	 * Schedules the roam checker task with the ROAM scheduler
	 * 
	 * @param schedulerStore the store holding the ROAM scheduler
	 * @throws InitializationException
	 */
    public static void schedule(final SchedulerStore schedulerStore) throws InitializationException
    {
        // Only one job detail exists, and all three triggers point at it, so a single execute
        // method serves every level.
        roamJobDetail = JobBuilder.newJob(RoamScheduler.class).withIdentity("RoamJob").build();

        // The first FAST firing is one interval from now, not immediately, and the trigger then
        // repeats at that interval forever; with fastIntervalMinutes 10, it fires at now+10,
        // now+20 and so on.
        Trigger fastTrigger = TriggerBuilder.newTrigger()
                                            .withIdentity(new TriggerKey(RoamLevel.FAST.name(), "roam"))
                                            .startAt(DateBuilder.futureDate(RoamingConfigInfo.getInstance().getFastIntervalMinutes(), DateBuilder.IntervalUnit.MINUTE))
                                            .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                                                                               .withIntervalInMinutes(RoamingConfigInfo.getInstance().getFastIntervalMinutes())
                                                                               .repeatForever()).build();
        // Same pattern as the FAST trigger but in hours: with normalIntervalHours 2, it fires at
        // now+2h, now+4h and so on.
        Trigger normalTrigger = TriggerBuilder.newTrigger()
                                              .withIdentity(new TriggerKey(RoamLevel.NORMAL.name(), "roam"))
                                              .startAt(DateBuilder.futureDate(RoamingConfigInfo.getInstance().getNormalIntervalHours(), DateBuilder.IntervalUnit.HOUR))
                                              .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                                                                                 .withIntervalInHours(RoamingConfigInfo.getInstance().getNormalIntervalHours())
                                                                                 .repeatForever()).build();


        // DateBuilder.dateOf takes hour, minute, second, day, month, year, so this is the
        // configured slow start time on day 1 of month 1 of startYear. Anchoring in the past fixes
        // which days the slow sweep falls on.
        Date startTime = DateBuilder.dateOf(RoamingConfigInfo.getInstance().getSlowStartHour(), RoamingConfigInfo.getInstance().getSlowStartMinute(), 0, 1, 1, startYear);

        // The calendar interval counts whole days from the anchored start, and preserving the hour
        // keeps it at the configured local time across daylight-saving changes. Because the start
        // is in the past, missed firings exist; the do-nothing misfire rule skips them and waits
        // for the next firing in the sequence.
        Trigger slowTrigger = TriggerBuilder.newTrigger()
                                            .withIdentity(new TriggerKey(RoamLevel.SLOW.name(), "roam"))
                                            .startAt(startTime)
                                            .withSchedule(CalendarIntervalScheduleBuilder.calendarIntervalSchedule()
                                                                                         .withIntervalInDays(RoamingConfigInfo.getInstance().getSlowIntervalDays())
                                                                                         .preserveHourOfDayAcrossDaylightSavings(true)
                                                                                         .withMisfireHandlingInstructionDoNothing())
                                            .build();
        logger.info("L45074 : Slow roam job next expected fire time: {}", formatNextSlowFireTime(startTime));
        Scheduler scheduler = schedulerStore.getScheduler(Schedulers.ROAM);

        Map<JobDetail, Set<? extends Trigger>> jobs = new HashMap<>();
        Set<Trigger> triggers = new HashSet<>();
        triggers.add(fastTrigger);
        triggers.add(normalTrigger);
        triggers.add(slowTrigger);

        jobs.put(roamJobDetail, triggers);

        try
        {
            // The replace flag set to true lets a later registration with the same job and trigger
            // keys overwrite the earlier one instead of failing.
            scheduler.scheduleJobs(jobs, true);
        }
        catch (SchedulerException e)
        {
            logger.error("L65891 : Unable to register RoamScheduler with scheduler: " + e.getMessage());
            throw new InitializationException("Unable to register RoamScheduler with scheduler: " + e.getMessage());
        }

    }

    /**
     * Formats the next fire time for the slow roam job.
     * @param slowStartTime The start time of the slow roam.
     * @return String representing the next fire time
     */
    private static String formatNextSlowFireTime(Date slowStartTime)
    {
        final Calendar calendarNow = Calendar.getInstance();

        // Number of starting days. Use this value to calculate the next fire time.
        final int startingDays = (int) ((calendarNow.getTime().getTime() - slowStartTime.getTime()) / (24 * 60 * 60 * 1000));

        // startingDays is the whole number of days elapsed since the slow start, from the
        // millisecond difference divided by milliseconds per day.
        final Calendar nextStartTime = Calendar.getInstance();
        // Moves today forward by the remainder, then sets the configured time. For example,
        // slowIntervalDays 7 and startingDays 100 give 100 % 7 = 2, so two days from today. A
        // slowIntervalDays of 0 makes this modulo throw ArithmeticException.
        nextStartTime.add(Calendar.DAY_OF_YEAR, startingDays % RoamingConfigInfo.getInstance().getSlowIntervalDays());
        nextStartTime.set(Calendar.HOUR_OF_DAY, RoamingConfigInfo.getInstance().getSlowStartHour());
        nextStartTime.set(Calendar.MINUTE,      RoamingConfigInfo.getInstance().getSlowStartMinute());
        nextStartTime.set(Calendar.SECOND, 0);

        // If the computed time has already passed today, the next firing is one full interval
        // later.
        if (nextStartTime.before(calendarNow))
        {
            nextStartTime.add(Calendar.DAY_OF_YEAR, RoamingConfigInfo.getInstance().getSlowIntervalDays());
        }

        return DateUtil.getDateStringFromDate(nextStartTime.getTime());
    }

    /**
     * Util method to print out the execution times for the roam scheduler.
     *
     * @param schedulerStore the store holding the ROAM scheduler
     * @param type the roam level whose next execution time is logged
     */
    public static void logNextRoamTime(final SchedulerStore schedulerStore, RoamLevel type)
    {
        try
        {
            // Querying the scheduler is skipped entirely unless debug logging is on, since the
            // result is only ever logged.
            if (!logger.isDebugEnabled())
            {
                return;
            }

            // Before schedule has run there is no job key to look up, so only a note is logged.
            if (roamJobDetail != null)
            {
                Scheduler scheduler = schedulerStore.getScheduler(Schedulers.ROAM);
                List<? extends Trigger> triggersOfJob = scheduler.getTriggersOfJob(roamJobDetail.getKey());
                // Selects the trigger whose name matches the level, since schedule names each
                // trigger after its RoamLevel.
                triggersOfJob.stream().filter(t -> t.getKey().getName().equals(type.name()))
                    .forEach(t -> logger
                        .debug("L44364 : Next roaming sweep for type: {} at: {}",
                               t.getKey().getName(),
                               DateUtil.getDateStringIncludingMilliSecondsFromDate(
                                   t.getNextFireTime())));
            }
            else
            {
                logger.debug("L44362 : Roam scheduler not created.");
            }
        }
        catch (SchedulerException e)
        {
            logger.debug("L44363 : Unable to log roam scheduler, message: " + e.getMessage(), e);
        }
    }

    @Override
    public void execute(final JobExecutionContext context) throws JobExecutionException
    {
        try
        {
            Trigger trigger = context.getTrigger();
            RoamLevel type;
            // The level is recovered from the firing trigger's key; a key matching no level is an
            // error.
            if (isTriggerFor(trigger, RoamLevel.FAST))
            {
                type = RoamLevel.FAST;
            }
            else if (isTriggerFor(trigger, RoamLevel.NORMAL))
            {
                type = RoamLevel.NORMAL;
            }
            else if (isTriggerFor(trigger, RoamLevel.SLOW))
            {
                type = RoamLevel.SLOW;
            }
            else
            {
                logger.error("L65893 : Internal error, unhandled roam type.");
                throw new JobExecutionException("Internal error, unhandled roam type.", false);
            }
        	
            // The application context is looked up on each firing, not held in a field, because
            // Quartz creates the job instance itself.
            PricerApplicationContextHolder.getBean(TransmissionRequestServiceInternal.class).getRoamArbitrator().sweepLevel(type);
        }
        catch (Exception e)
        {
            // Any exception, including the one thrown just above for an unknown key, is logged as
            // a warning and rethrown wrapped in a new JobExecutionException.
            logger.warn("L67174 : Exception while executing roam sweep: "+e.getMessage(),e);
            throw new JobExecutionException("Exception while executing roam sweep: "+e.getMessage(),e);
        } 
        
    }

    /**
     * Checks if the provided trigger is for a given roam type or not
     * @param trigger The trigger to check
     * @param type The type to match against
     * @return true if the trigger matches the provided type, false otherwise
     */
    private boolean isTriggerFor(Trigger trigger, RoamLevel type)
    {
        // Builds the same name-and-group key that schedule assigned to that level's trigger, so
        // this equality identifies the trigger exactly.
        return trigger.getKey().equals(new TriggerKey(type.name(), "roam"));
    }



}
