/*
 * Registers a repeating Quartz job on the DEFAULT scheduler that unlinks every label the label
 * database reports as unlinked. Registration reads the repeat period in days and the initial delay
 * in minutes from system parameters, and skips scheduling entirely when the period is not
 * positive. Each run reads the barcode list fresh from PLDBManager and unlinks the labels one at a
 * time through PricerLabelServiceImpl.
 */
package se.tortevio.r3_3.maintenance;

import java.util.Collection;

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

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.service.PricerLabelServiceImpl;
import se.tortevio.quartz.SchedulerStore;
import se.tortevio.quartz.Schedulers;

/**
 * Quartz job that runs unlinkByBarcode for every barcode the label database reports as unlinked.
 */
public class UnlinkedWithoutResponseHandler implements Job {

    private static final Logger log = LogManager.getLogger(UnlinkedWithoutResponseHandler.class);

    /**
     * A period of zero or less leaves the job unregistered without any log line. The day count is
     * converted to hours for the trigger: 2 days gives an interval of 48 hours, with the first
     * firing initialDelayMinutes after registration.
     */
    public static void createAndRegisterWithScheduler(SchedulerStore schedulerStore) throws InitializationException {
        JobDetail jobDetail = JobBuilder.newJob(UnlinkedWithoutResponseHandler.class).withIdentity("UnlinkedWithoutResponseJob").build();

        // Parameters are read only here, so new values apply only after the job is registered
        // again.
        SystemParameterInternal systemParameter = PricerApplicationContextHolder.getBean(SystemParameterInternal.class);

        int unlinkedSleepTimeDays = systemParameter.getInt(SystemParameters.UNLINKED_ROAMING_SLEEP_TIME_DAYS);
        int initialDelayMinutes = systemParameter.getInt(SystemParameters.UNLINKED_ROAMING_INITIAL_DELAY_MINUTES);

        if (unlinkedSleepTimeDays > 0) {
            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity("UnlinkedWithoutResponseTrigger")
                    .startAt(DateBuilder.futureDate(initialDelayMinutes, DateBuilder.IntervalUnit.MINUTE))
                    .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                            .withIntervalInHours(unlinkedSleepTimeDays * 24)
                            .repeatForever())
                    .build();

            // The DEFAULT scheduler is shared with other jobs such as the system purge, so the job
            // and trigger names here must stay distinct from theirs.
            Scheduler defaultScheduler = schedulerStore.getScheduler(Schedulers.DEFAULT);

            try {
                // Any failure, including a job or trigger with these names that is already
                // scheduled, becomes an InitializationException carrying only the Quartz message.
                defaultScheduler.scheduleJob(jobDetail, trigger);
            } catch (SchedulerException e) {
                log.error("E52176 : " + "Unable to register UnlinkedWithoutResponseHandler with scheduler: " + e.getMessage());
                throw new InitializationException("Unable to register UnlinkedWithoutResponseHandler with scheduler: " + e.getMessage());
            }
        }
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // The barcode list is read once per run, and the logged count is taken before any unlink
        // attempt.
        Collection<ValidESLBarcode> unlinkedBarcodes = PLDBManager.getInstance().getUnlinkedBarcodes();
        // An empty list logs a count of zero and the loop does nothing.
        log.info("L52177 : Executing UnlinkedWithoutResponseHandler for " + unlinkedBarcodes.size() + " labels.");
        for (ValidESLBarcode barcode : unlinkedBarcodes) {
            try {
                // Only InvalidBarcodeException is caught. Any other exception ends the loop and
                // leaves the remaining barcodes for the next run.
                PricerLabelServiceImpl.getInstance().unlinkByBarcode(barcode.getBarcode(), null, null, null, false, null, false);
            } catch (InvalidBarcodeException e) {
                // invalid barcodes are skipped
            }
        }
    }

}
