/*
 * Log4j filter plugin that lets events through only while the wall clock is inside a daily window
 * from startTime to endTime. The factory passes the configured strings to the private constructor,
 * which parses them through the two setters into hour and minute fields. filter then compares the
 * current time with those fields, not with the event's own timestamp.
 */
package se.tortevio.log;

import java.util.Calendar;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

@Plugin(name = "TimeFilter", category = "Core", elementType = "filter", printObject = true)
public class TimeFilter extends AbstractPricerFilter {
	private int startHour = 0;
	private int endHour = 0;
	private int startMinute = 0;
	private int endMinute = 0;

	private TimeFilter(Level level, final Result onMatch, final Result onMismatch, String startTime, String endTime) {
		super(onMatch, onMismatch);
		this.level = level;
		setStartTime(startTime);
		setEndTime(endTime);
	}

	/**
	 * Checks if current time is within the trig period
	 *
	 */
	@Override
	public Result filter(LogEvent record) {
		// The clock is read on every call, so the same event can pass or be denied depending on
		// when it is filtered.
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);

		// Hours strictly between the start and end hour pass whatever the minute; with 8 to 17,
		// any time from 09:00 to 16:59 passes.
		if (hour > startHour && hour < endHour) {
			return Result.NEUTRAL;
		}

		// In the start hour the minute must be at least startMinute; in the end hour at most
		// endMinute. With 8:15 to 17:45, 08:30 and 17:30 pass, while 08:10 and 17:50 are denied.
		if ((hour == startHour || hour == endHour) && (hour != startHour || minute >= startMinute) && (hour != endHour || minute <= endMinute)) {
			return Result.NEUTRAL;
		}

		// Outside the window the event is denied; this method returns only NEUTRAL or DENY, never
		// ACCEPT.
		return Result.DENY;
	}

	/**
	 * Accepts "H" or "H:M". Without a colon only the hour is set and the minute keeps its value, 0
	 * unless set before, so "17" ends the window at 17:00. A non-numeric part makes the Integer
	 * constructor throw NumberFormatException.
	 */
	public void setEndTime(String endTime) {
		if (endTime.contains(":")) {
			endHour = new Integer(endTime.substring(0, endTime.indexOf(":")));
			endMinute = new Integer(endTime.substring(endTime.indexOf(":") + 1));
		} else {
			endHour = new Integer(endTime);
		}
	}

	/**
	 * Parses the same way as setEndTime: "8:15" gives startHour 8 and startMinute 15.
	 */
	public void setStartTime(String startTime) {
		if (startTime.contains(":")) {
			startHour = new Integer(startTime.substring(0, startTime.indexOf(":")));
			startMinute = new Integer(startTime.substring(startTime.indexOf(":") + 1));
		} else {
			startHour = new Integer(startTime);
		}
	}

	@PluginFactory
	public static TimeFilter createFilter(@PluginAttribute(value = "level", defaultString = "ERROR") Level level,
										  @PluginAttribute(value="onMatch", defaultString = "NEUTRAL") final Result onMatch,
										  @PluginAttribute(value = "onMismatch", defaultString = "DENY") final Result onMismatch,
										  @PluginAttribute(value = "startTime", defaultString = "") String startTime,
										  @PluginAttribute(value = "endTime", defaultString = "") String endTime) {
		return new TimeFilter(level, onMatch, onMismatch, startTime, endTime);
	}


}
