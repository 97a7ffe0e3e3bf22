/*
 * Registers a Quartz job that repeatedly triggers the LED keep-alive broadcast. registerJob runs
 * once at startup, reading the start delay and the interval in seconds from system parameters. It
 * builds a trigger that first fires after the delay and then repeats forever at that interval. For
 * example, a delay of 30 and an interval of 60 fire 30 seconds after registration and every 60
 * seconds after that. Each firing calls execute, which fetches FlashLedKeepAliveService from the
 * application context and sends the broadcast.
 */
package se.tortevio.pricerlabel.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.quartz.SchedulerStore;
import se.tortevio.quartz.Schedulers;

public class FlashLedKeepAliveJob implements Job {
    private static final Logger log = LogManager.getLogger(FlashLedKeepAliveJob.class);

    public static void registerJob(SchedulerStore store) throws InitializationException {
        JobDetail flashLedKeepAliveJob = JobBuilder.newJob(FlashLedKeepAliveJob.class).withIdentity("FlashLedKeepAliveJob").build();
        SystemParameterInternal sysParam = PricerApplicationContextHolder.getBean(SystemParameterInternal.class);
        int flashLedKeepAliveIntervalSeconds = sysParam.getInt(SystemParameters.FLASH_LED_KEEP_ALIVE_INTERVAL);
        int startAt = sysParam.getInt(SystemParameters.FLASH_LED_KEEP_ALIVE_START_DELAY);

        Trigger flashLedKeepAliveTimer = TriggerBuilder.newTrigger().withIdentity(new TriggerKey("FlashLedKeepAlive", "FlashLedKeepAlive"))
                .startAt(DateBuilder.futureDate(startAt, DateBuilder.IntervalUnit.SECOND))
                .withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(flashLedKeepAliveIntervalSeconds).repeatForever())
                .build();
        Map<JobDetail, Set<? extends Trigger>> map = new HashMap<>();
        map.put(flashLedKeepAliveJob, Collections.singleton(flashLedKeepAliveTimer));

        try {
            Scheduler scheduler = store.getScheduler(Schedulers.DEFAULT);
            // The replace flag is true, so registering again overwrites a job and trigger already
            // stored under the same identities instead of failing.
            scheduler.scheduleJobs(map, true);
        } catch (SchedulerException e) {
            log.error("L46913 : Unable to register FlashLedKeepAliveJob with scheduler: " + e.getMessage());
            // A scheduler failure is turned into an InitializationException, so startup sees that
            // the job was not registered.
            throw new InitializationException("Unable to register FlashLedKeepAliveJob with scheduler: " + e.getMessage());
        }

    }

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // The service is looked up through the static context holder on every firing, so this job
        // class needs no injected fields.
        PricerApplicationContextHolder.getBean(FlashLedKeepAliveService.class).sendBroadcast();
    }
}
