/*
 * Schedules the delayed item job on the timed update Quartz scheduler. init fetches that
 * scheduler, installs the job factory, starts it, stores ItemDelayedJob durably under one fixed
 * key and adds one-shot triggers for it. addUpdate adds more triggers for the same job later. init
 * must run first, because it sets the scheduler field that addUpdate and the helpers use. Triggers
 * are named by the date string of their fire time, and addUpdate relies on those names to skip
 * dates already scheduled.
 */
package se.tortevio.item;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.util.DateUtil;
import se.tortevio.job.scheduler.ScheduledJobFactory;
import se.tortevio.quartz.SchedulerStore;
import se.tortevio.quartz.Schedulers;

/**
 * ItemDelayedScheduler implementation.
 * Is responsible for initializing and scheduling planned item delayed updates.
 */
@Service("ItemDelayedScheduler")
public class ItemDelayedSchedulerImpl implements ItemDelayedScheduler {

    private static final Logger log = LogManager.getLogger(ItemDelayedSchedulerImpl.class);

    /**
     * Package-visible so ItemDelayedJob can list this job's triggers.
     */
    static final JobKey ITEM_DELAYED_JOB_KEY = JobKey.jobKey("ItemDelayedJob");

    private final SchedulerStore schedulerStore;
    private final ScheduledJobFactory pricerScheduledJobFactory;
    private Scheduler scheduler;

    @Autowired
    public ItemDelayedSchedulerImpl(SchedulerStore schedulerStore, ScheduledJobFactory pricerScheduledJobFactory) {
        this.schedulerStore = schedulerStore;
        this.pricerScheduledJobFactory = pricerScheduledJobFactory;
    }

    @Override
    public void init(List<Date> dates) throws InitializationException {
        log.debug("L45286 : Initializing {} timed update jobs", dates.size());
        try {
            scheduler = schedulerStore.getScheduler(Schedulers.TIMED_UPDATE);
            scheduler.setJobFactory(pricerScheduledJobFactory);
            scheduler.start();
            // storeDurably keeps the job stored while no trigger refers to it, and addJob with
            // replace true overwrites any job under the same key. Triggers can therefore be added
            // later by key alone.
            JobDetail job = JobBuilder.newJob().ofType(ItemDelayedJob.class).withIdentity(ITEM_DELAYED_JOB_KEY).storeDurably().build();

            scheduler.addJob(job, true);

            // Dates at or before the current millisecond count as past. Example: at 10:00, dates
            // of 09:00 and 11:00 put 09:00 in pastDates and 11:00 in futureDates.
            Map<Boolean, List<Date>> splitDates = dates.stream().collect(Collectors.partitioningBy(date -> date.getTime() > System.currentTimeMillis()));

            List<Date> pastDates = splitDates.get(false);
            List<Date> futureDates = splitDates.get(true);

            // All past dates share one immediate run, however many there are, because each job run
            // reads the delayed entries for the current date.
            if(!pastDates.isEmpty()) {
                log.debug("L45489 : Running ItemDelayedJob immediately due to past updates existing in db (count: {})", pastDates.size());
                scheduleJobImmediately();
            }

            for(Date date : futureDates) {
                scheduleJob(date);
            }

        } catch (SchedulerException e) {
            throw new InitializationException("Unable to initialize timed updates", e);
        }
    }

    private void scheduleJobImmediately() throws SchedulerException {
        // The immediate trigger is named from the current time rather than from any stored date.
        Trigger trigger = getTrigger(DateUtil.getDateStringFromDate(Calendar.getInstance().getTime())).startNow().build();

        scheduler.scheduleJob(trigger);
    }

    private void scheduleJob(Date date) throws SchedulerException {
        String triggerName = DateUtil.getDateStringFromDate(date);
        Trigger trigger = getTrigger(triggerName).startAt(date).build();
        scheduler.scheduleJob(trigger);
        if(log.isTraceEnabled()) {
            log.trace("L45486 : Scheduled item delayed update at {}. Current schedule: {}", triggerName, scheduler.getTriggersOfJob(ITEM_DELAYED_JOB_KEY).
                    stream().filter(trig -> trig.getNextFireTime() != null). // Find all triggers, that has an event planned
                    map(trig -> DateUtil.getDateStringFromDate(trig.getNextFireTime())). // Make string out of date for readability
                    collect(Collectors.joining(",")));
        }
    }

    /**
     * A repeat count of 0 makes each trigger fire exactly once. forJob binds it to the stored
     * durable job, which is why scheduleJob needs only the trigger.
     */
    private TriggerBuilder<SimpleTrigger> getTrigger(String triggerName) {
        return TriggerBuilder.newTrigger()
                .withIdentity(triggerName)
                .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                        .withRepeatCount(0))
                .forJob(ITEM_DELAYED_JOB_KEY);
    }

    @Override
    public synchronized void addUpdate(Date date) {
        String triggerName = DateUtil.getDateStringFromDate(date);
        try {
            if(scheduler.checkExists(TriggerKey.triggerKey(triggerName))) {
                log.debug("L45289 : Item delayed job already scheduled at {}", date);
                return;
            }
            log.debug("L45288 : Scheduling timed update at {}", date);
            scheduleJob(date);
        } catch (SchedulerException e) {
            log.error("L45287 : Unable to schedule timed update at {}", date, e);
        }
    }
}
