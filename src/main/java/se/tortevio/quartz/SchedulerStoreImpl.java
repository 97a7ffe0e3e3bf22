/*
 * Builds Quartz schedulers from the properties file named by each Schedulers constant and starts
 * all of them once the Spring bean is constructed. Jobs later ask for a scheduler through
 * getScheduler, which creates a new factory on every call. Start-up stops at the first scheduler
 * that fails to start.
 */
package se.tortevio.quartz;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;

/**
 * Class used to store all available schedulers. The stored schedulers are initialized and set to start after creation,
 * therefore there is no need for spring to initialize them.
 */
@Component("SchedulerStore")
public class SchedulerStoreImpl implements SchedulerStore {

    private static final Logger log = LogManager.getLogger(SchedulerStoreImpl.class);


    /**
     * Runs once after construction. A failure wraps the SchedulerException in
     * PricerRuntimeException, so bean creation fails and the remaining constants are never
     * started.
     */
    @PostConstruct
    public void init() {
        for (Schedulers scheduler : Schedulers.values()) {
            Scheduler quartzScheduler = getScheduler(scheduler);

            try {
                quartzScheduler.start();
            } catch (SchedulerException e) {
                log.error("L65268 : Unable to start scheduler. Scheduler: " + scheduler + " Message: " + e.getMessage());
                throw new PricerRuntimeException("Unable to start scheduler. Scheduler: " + scheduler + " Message: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public Scheduler getScheduler(Schedulers scheduler) {
        try {
            // A new factory is built per call, but Quartz's StdSchedulerFactory returns an already
            // registered scheduler that is not shut down and has the name configured in the file,
            // instead of creating another.
            StdSchedulerFactory factory = new StdSchedulerFactory();

            factory.initialize(scheduler.getPropertyFile());

            return factory.getScheduler();
        } catch (SchedulerException e) {
            log.error("L65267 : Unable to get scheduler, unable to schedule job. Scheduler: " + scheduler + " Message: " + e.getMessage());
            throw new PricerRuntimeException("Unable to get scheduler, unable to schedule job. Scheduler: " + scheduler + " Message: " + e.getMessage(), e);
        }
    }


}
