/*
 * Maps one store_business_hours row: a weekday stored by name, and the from and to times converted
 * by LocalTimeConverter. The id comes from PricerGenerator, which is declared on the
 * se.tortevio.jpa.entity package. Rows are linked to the store through STORE_INFORMATION_ID, which
 * StoreInformation writes. getDay turns a Calendar weekday number into the entity's Day, so
 * callers can look up today's hours.
 */
package se.tortevio.jpa.entity.storeinformation;

import java.time.LocalTime;
import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.jpa.converter.LocalTimeConverter;

/**
 * Opening and closing time of the store on one weekday. Both null means closed that day.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "store_business_hours")
public class StoreBusinessHours {

    /**
     * Monday comes first, unlike Calendar, which starts at Sunday. The DAY column stores names, so
     * only code that uses ordinals depends on this order.
     */
    public enum Day {
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY,
        SUNDAY
    }

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private Long id;

    @Enumerated(EnumType.STRING)
    @Column(name = "DAY")
    private Day day;

    @Convert(converter = LocalTimeConverter.class)
    @Column(name = "FROM_TIME")
    private LocalTime fromTime;

    @Convert(converter = LocalTimeConverter.class)
    @Column(name = "TO_TIME")
    private LocalTime toTime;

    /**
     * The day of a Calendar.DAY_OF_WEEK value, where Calendar.SUNDAY is 1 and Calendar.SATURDAY 7.
     */
    public static Day getDay(int calendarDayOfWeek) {
        // Example: Calendar.SUNDAY (1) gives SUNDAY, Calendar.MONDAY (2) gives MONDAY and
        // Calendar.SATURDAY (7) gives SATURDAY.
        switch (calendarDayOfWeek) {
            case Calendar.MONDAY:
                return Day.MONDAY;
            case Calendar.TUESDAY:
                return Day.TUESDAY;
            case Calendar.WEDNESDAY:
                return Day.WEDNESDAY;
            case Calendar.THURSDAY:
                return Day.THURSDAY;
            case Calendar.FRIDAY:
                return Day.FRIDAY;
            case Calendar.SATURDAY:
                return Day.SATURDAY;
            case Calendar.SUNDAY:
                return Day.SUNDAY;
            default:
                // Any value outside 1 to 7, such as 0 or 8, ends up here.
                throw new IllegalArgumentException("No weekday " + calendarDayOfWeek);
        }
    }
}
