/*
 * The current time in the forms callers need: epoch milliseconds, local date-time, local date, or
 * java.util.Date.
 */
package se.tortevio.pricerlabel.service;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

public interface Clock {
    long currentMillis();
    LocalDateTime localDateTime();
    LocalDate localDate();
    Date date();
}
