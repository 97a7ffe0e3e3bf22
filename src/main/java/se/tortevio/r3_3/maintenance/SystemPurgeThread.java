/*
 * Runs periodic housekeeping as a Quartz job on the DEFAULT scheduler.
 * createAndRegisterWithScheduler logs the server and module versions, then schedules the job to
 * start after a configured delay and repeat at a configured interval with no end. Each run logs
 * the versions again and calls a fixed sequence of purge and upkeep operations on label, job,
 * user, statistics and other services, passing the configured log lifetime to three of them.
 * Service beans are looked up through the application context holder on every run rather than
 * injected.
 */
package se.tortevio.r3_3.maintenance;

import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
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

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.general.ServerVersion;
import se.tortevio.basesupport.pojo.general.VersionEntry;
import se.tortevio.basesupport.pojo.general.VersionParser;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.bootloader.diagnostics.DiagnosticsServiceInternal;
import se.tortevio.commons.version.JarVersionParser;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.backoffice.BackOfficeServiceInternal;
import se.tortevio.esl.security.EslSecurityServiceInternal;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.esl.timeline.service.PricerLabelTimelineService;
import se.tortevio.esl.usermanagement.UserService;
import se.tortevio.job.scheduler.JobSchedulerImpl;
import se.tortevio.plframetransmission.PLFTDBManager;
import se.tortevio.plframetransmission.TransmissionTimeCounterService;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.service.IrPosBaseDataService;
import se.tortevio.quartz.SchedulerStore;
import se.tortevio.quartz.Schedulers;
import se.tortevio.statistics.StatisticsServiceInternal;

public class SystemPurgeThread implements Job {

    private static final Logger log             = LogManager.getLogger(SystemPurgeThread.class);

    /**
     * Needs the SystemParameterInternal bean to be available in the context already. Both
     * parameters are read once here, so changing them takes effect only when the job is registered
     * again. For example, a delay of 10 and an interval of 60 make the job fire ten minutes after
     * registration and hourly after that.
     */
    public static void createAndRegisterWithScheduler(SchedulerStore schedulerStore) throws InitializationException {
        logVersion();
        JobDetail jobDetail = JobBuilder.newJob(SystemPurgeThread.class).withIdentity("SystemPurgeThreadJob").build();

        SystemParameterInternal systemParameter = getSystemParameter();

        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity("SystemPurgeThreadTrigger")
                .startAt(DateBuilder.futureDate(systemParameter.getInt(SystemParameters.SYSTEMPURGE_INITIAL_DELAY_MINUTES), DateBuilder.IntervalUnit.MINUTE))
                .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                        .withIntervalInMinutes(systemParameter.getInt(SystemParameters.SYSTEMPURGE_SLEEP_TIME_MINUTES))
                        .repeatForever())
                .build();
        Scheduler defaultScheduler = schedulerStore.getScheduler(Schedulers.DEFAULT);

        try {
            // Job and trigger names are fixed, so scheduling again on a scheduler that still holds
            // them fails and surfaces as InitializationException.
            defaultScheduler.scheduleJob(jobDetail, trigger);
        } catch (SchedulerException e) {
            log.error("L65269 : Unable to register SystemPurgeThread with scheduler: " + e.getMessage());
            throw new InitializationException("Unable to register SystemPurgeThread with scheduler: " + e.getMessage());
        }
    }

    /**
     * Public and static so that both the static registration and every job run read values from
     * the current context bean.
     */
    public static SystemParameterInternal getSystemParameter() {
        return PricerApplicationContextHolder.getBean(SystemParameterInternal.class);
    }

    /**
     * Does nothing when VersionParser finds no server version. Otherwise it raises the root logger
     * config (empty name) to INFO so the version lines are written even when the configured level
     * is stricter, then sets that config to the level read from this class's logger.
     */
    private static void logVersion() {
        ServerVersion serverVersion = VersionParser.getServerVersion();

        if (serverVersion != null) {
            // Set level
            Configuration conf = ((LoggerContext) LogManager.getContext(true)).getConfiguration();
            LoggerConfig logConfig = conf.getLoggerConfig("");

            Level logLevel = log.getLevel();
            logConfig.setLevel(Level.INFO);

            // Version and revision are joined with a dot. For example, version 3 and revision 2
            // give "Server version: 3.2".
            log.info("L65344 : Server version: " + serverVersion.getVersion() + "." + serverVersion.getRevision());

            List<VersionEntry> versions = JarVersionParser.getVersions();

            // Writes one line per module entry reported by JarVersionParser.
            for (VersionEntry versionEntry : versions) {
                log.info("L65343 : " + versionEntry.getModule() + " - " + versionEntry.getVersion());
            }
            // Reset to original level
            logConfig.setLevel(logLevel);
        }
    }

    /**
     * Called by Quartz on each trigger firing. The steps run in the order written. A
     * RuntimeException from any step skips all later steps for this run, is logged and is not
     * rethrown, so the trigger keeps firing on schedule.
     */
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {

        logVersion();
        try {
            // Read on every run, so a changed LOGS_LIFE_TIME applies from the next run without
            // registering the job again.
            int logLifeTime = getSystemParameter().getInt(SystemParameters.LOGS_LIFE_TIME);
            JobSchedulerImpl.getSingleton().removeOldHistoryRecords(logLifeTime);
            PLDBManager.getInstance().deleteStatusHistory(logLifeTime);
            PLDBManager.getInstance().runVerificationPings();
            PLFTDBManager.getInstance().purgeFalseAckStats();

            PricerApplicationContextHolder.getBean(UserService.class).cleanupExpiredLoginTokens();

            PricerApplicationContextHolder.getBean(StatisticsServiceInternal.class).sendStatisticsIfNeeded();
            PricerApplicationContextHolder.getBean(EslSecurityServiceInternal.class).updateEslAccessCodes(false);

            PricerApplicationContextHolder.getBean(BackOfficeServiceInternal.class).removeExpiredHistory();

            PricerApplicationContextHolder.getBean(ServerAlertServiceInternal.class).removeOldAlertsFromArchive();

            PricerApplicationContextHolder.getBean(DiagnosticsServiceInternal.class).cleanOldEntries(logLifeTime);
            PricerApplicationContextHolder.getBean(IrPosBaseDataService.class).purgeExpired();
            PricerApplicationContextHolder.getBean(TransmissionTimeCounterService.class).purgeOldTransmissionTimes();
            PricerApplicationContextHolder.getBean(PricerLabelTimelineService.class).purgeOldData();
        } catch (RuntimeException e) {
            log.error("E36393 : Exception in running SystemPurge", e);
        }
    }

}
