package se.tortevio.item;

import java.util.Date;
import java.util.List;

import se.tortevio.basesupport.misc.InitializationException;

/**
 * Interface definition for ItemDelayedScheduler component
 */
public interface ItemDelayedScheduler {

    /**
     * Initializes pending delayed updates
     * @param dates dates to schedule updates for
     * @throws InitializationException if the timed update scheduler cannot be initialized.
     */
    void init(List<Date> dates) throws InitializationException;

    /**
     * Adds a delayed update, which will be executed at given date
     * @param date planned execution date
     */
    void addUpdate(Date date);
}
