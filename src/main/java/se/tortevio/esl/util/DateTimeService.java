package se.tortevio.esl.util;

import java.util.Calendar;
import java.util.Date;

/**
 * This service simply provides current time.
 */
public interface DateTimeService {

    /**
     * Get a Date, representing the current time.
     *
     * @return Date
     */
    Date getCurrentDate();

    /**
     * Get the current time in milliseconds, i.e. equivalent to Date.getTime().
     *
     * @return Date in millis since January 1, 1970 GMT..
     */
    long getCurrentTimeMillis();

    /**
     * Get a Calendar, representing the current time.
     *
     * @return Calender
     */
    Calendar getCurrentCalendar();
}
