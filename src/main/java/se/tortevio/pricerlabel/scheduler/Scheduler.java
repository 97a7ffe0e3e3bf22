/*
 * Schedules tasks once or repeatedly with a run cap, and cancels them by the task itself. Delays
 * and periods are in milliseconds.
 */
package se.tortevio.pricerlabel.scheduler;

public interface Scheduler {
    public void schedule(ISchedulableTask task, long delay);
    public void scheduleRepeating(ISchedulableTask task, long delay, long period, int maxRuns);
    public void cancel(ISchedulableTask task);
}
