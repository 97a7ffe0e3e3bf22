/*
 * Keeps one ScheduleTask wrapper per ISchedulableTask, keyed by the task's equals and hashCode, so
 * the same wrapper can be found again for cancelling.
 */
package se.tortevio.pricerlabel.scheduler;

import java.util.HashMap;

public class ScheduleTaskFactory {
    private final HashMap<ISchedulableTask, ScheduleTask> tasks = new HashMap<>();

    /**
     * maxRuns is used only when a new wrapper is created. An existing wrapper is returned with its
     * original limit.
     */
    public ScheduleTask getOrCreate(ISchedulableTask task, int maxRuns) {
        ScheduleTask result = tasks.get(task);
        if (result == null) {
            result = new ScheduleTask(task, maxRuns);
            tasks.put(task, result);
        }
        return result;
    }

    public void remove(ISchedulableTask task) {
        tasks.remove(task);
    }
}
