/*
 * Converts between Date and the server's text forms, making a new SimpleDateFormat for each call.
 * The JVM's default time zone and locale apply to every conversion.
 */
package se.tortevio.basesupport.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date text in the server's formats. SimpleDateFormat is not thread safe, so each call makes its
 * own.
 */
public class DateUtil {

    public static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final String DATETIME_MILLIS_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    private DateUtil() {
    }

    /**
     * Reads text with the given SimpleDateFormat pattern. The whole text must match.
     */
    public static Date getDateFromString(String value, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Non-lenient parsing rejects out-of-range fields, such as month 13 or hour 25, with a
        // ParseException. Lenient parsing would instead roll them into the next year or day.
        format.setLenient(false);
        return format.parse(value);
    }

    /**
     * The date as "yyyy-MM-dd HH:mm:ss", the form the database takes for DATETIME columns.
     */
    public static String getDateStringFromDate(Date date) {
        return new SimpleDateFormat(DATETIME_PATTERN).format(date);
    }

    public static String getDateStringIncludingMilliSecondsFromDate(Date date) {
        return new SimpleDateFormat(DATETIME_MILLIS_PATTERN).format(date);
    }

    public static String getDatetimeString4now() {
        return getDateStringFromDate(new Date());
    }
}
