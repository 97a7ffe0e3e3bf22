/*
 * Wraps an ISchedulableTask as a java.util.TimerTask that runs it at most maxRuns times. On the
 * first firing past that limit it cancels itself instead of running the task. Any exception from
 * the task is logged and swallowed.
 */
package se.tortevio.pricerlabel.scheduler;

import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScheduleTask extends TimerTask {
    private static final Logger log = LogManager.getLogger(ScheduleTask.class);
    private final ISchedulableTask task;
    private int runCount;
    private final int maxRuns;

    public ScheduleTask(ISchedulableTask task, int maxRuns) {
        this.task = task;
        this.maxRuns = maxRuns;
    }

    @Override
    public void run() {
        // runCount also counts the firing that cancels. With maxRuns 3, the fourth firing cancels
        // without executing. A maxRuns of 0 or less cancels on the very first firing.
        runCount++;
        if (runCount > maxRuns) {
            this.cancel();
            return;
        }
        // Catching here stops a failing task from escaping into the Timer's single thread, which
        // would end every other task scheduled on it.
        try {
            task.execute();
        } catch (Exception e) {
            log.error("E43271 : Error in excuting Scheduled Job" + e);
        }
    }
}
