/*
 * Declares how callers obtain the Quartz Scheduler that belongs to a Schedulers constant.
 */
package se.tortevio.quartz;

import org.quartz.Scheduler;

public interface SchedulerStore {

    Scheduler getScheduler(Schedulers scheduler);

}
