/*
 * Implements Scheduler on a single java.util.Timer, so all tasks run one after another on one
 * background thread. The ScheduleTaskFactory maps each task to its TimerTask wrapper, and cancel
 * uses it to find the wrapper to stop. Single-run scheduling cancels first, so a task is never
 * left with a stale wrapper.
 */
package se.tortevio.pricerlabel.scheduler;

import java.util.Timer;

import org.springframework.stereotype.Component;

@Component("Scheduler")
public final class SchedulerImpl implements Scheduler {
    private static final int SINGLE_RUN = 1;
    private final ScheduleTaskFactory factory;
    private final Timer timer;

    /**
     * new Timer() starts a non-daemon thread that lives for the life of this bean.
     */
    public SchedulerImpl() {
        this.timer = new Timer();
        this.factory = new ScheduleTaskFactory();
    }

    @Override
    public void schedule(ISchedulableTask task, long delay) {
        // Any earlier wrapper is cancelled and dropped first, so the task always gets a fresh one.
        cancel(task);
        ScheduleTask st = factory.getOrCreate(task, SINGLE_RUN);
        timer.schedule(st, delay);
    }

    @Override
    public void scheduleRepeating(ISchedulableTask task, long delay, long period, int maxRuns ) {
        // The factory's registered wrapper is reused if one exists, keeping the maxRuns it was
        // created with.
        ScheduleTask st = factory.getOrCreate(task, maxRuns);
        timer.schedule(st, delay, period);
    }

    @Override
    public void cancel(ISchedulableTask task) {
        // getOrCreate builds a wrapper when none is registered. Cancelling an unknown task
        // therefore only creates and discards an unscheduled wrapper.
        factory.getOrCreate(task, SINGLE_RUN).cancel();
        forget(task);
    }

    private void forget(ISchedulableTask task) {
        factory.remove(task);
    }
}
