/*
 * Answers every Clock method from the system clock. It is a Spring service, so callers get it
 * injected rather than reading the time directly.
 */
package se.tortevio.pricerlabel.service;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import org.springframework.stereotype.Service;

@Service
public class ClockImpl implements  Clock{
    @Override
    public long currentMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public LocalDateTime localDateTime() {
        // LocalDateTime.now() and LocalDate.now() use the JVM's default time zone.
        return  LocalDateTime.now();
    }

    @Override
    public LocalDate localDate() {
        return LocalDate.now();
    }

    @Override
    public Date date() {
        return new Date();
    }
}
