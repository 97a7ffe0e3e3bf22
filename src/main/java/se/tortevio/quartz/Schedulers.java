/*
 * Enumerates the Quartz schedulers the application runs and pairs each with the properties file
 * SchedulerStoreImpl initializes it from.
 */
package se.tortevio.quartz;

public enum Schedulers {

    DEFAULT("default_scheduler.properties"),
    ROAM("roam_scheduler.properties"),
    JOB("job_scheduler.properties"),
    TIMED_UPDATE("timed_update_scheduler.properties");

    Schedulers(String propertyFile) {
        this.propertyFile = propertyFile;
    }

    private final String propertyFile;

    public String getPropertyFile() {
        return propertyFile;
    }
}
