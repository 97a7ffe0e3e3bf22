/*
 * Answers the time service by reading the system clock afresh on every call, registered as a
 * Spring bean named DateTimeService. Each method returns a new Date, a millisecond count, or a
 * Calendar in the default time zone and locale.
 */
package se.tortevio.esl.util;

import java.util.Calendar;
import java.util.Date;

import org.springframework.stereotype.Service;

/**
 * Gives the current time of the system clock.
 */
@Service("DateTimeService")
public class DateTimeServiceImpl implements DateTimeService {

    @Override
    public Date getCurrentDate() {
        return new Date();
    }

    @Override
    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public Calendar getCurrentCalendar() {
        return Calendar.getInstance();
    }
}
