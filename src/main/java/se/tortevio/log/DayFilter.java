/*
 * Lets an event pass as NEUTRAL only on configured weekdays and denies it on the rest. Day names
 * from the allowedDays attribute are mapped once, at construction, to Calendar day constants,
 * which filter(LogEvent) compares with today's day of week.
 */
package se.tortevio.log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

@Plugin(name = "DayFilter", category = "Core", elementType = "filter", printObject = true)
public class DayFilter extends AbstractPricerFilter {

	private ArrayList<Integer> allowedDaysCollection = new ArrayList<Integer>();

	/**
	 * Shared lookup, filled only by the static block: lower-case English day name to Calendar
	 * constant, SUNDAY being 1 and SATURDAY 7.
	 */
	private static Map<String, Integer> dayMap = new HashMap<String, Integer>();

	static {
		dayMap.put("sunday", Calendar.SUNDAY);
		dayMap.put("monday", Calendar.MONDAY);
		dayMap.put("tuesday", Calendar.TUESDAY);
		dayMap.put("wednesday", Calendar.WEDNESDAY);
		dayMap.put("thursday", Calendar.THURSDAY);
		dayMap.put("friday", Calendar.FRIDAY);
		dayMap.put("saturday", Calendar.SATURDAY);
	}

	private DayFilter(final Level level, final Result onMatch, final Result onMismatch, String allowedDays) {
		super(onMatch, onMismatch);
		this.level = level;
		// convertAllowedDays fills and returns the field's own list, so the same list is kept.
		this.allowedDaysCollection = convertAllowedDays(allowedDays);
	}

	public Result filter(final LogEvent logEvent) {

		// DAY_OF_WEEK uses the same constants as dayMap, so a Monday gives 2 and matches the
		// "monday" entry.
		final int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// Ignores onMatch, onMismatch and level, returning only NEUTRAL or DENY.
		Result result = Result.DENY;
		if (allowedDaysCollection.contains(day)) {
			result = Result.NEUTRAL;
		}
		return result;
	}

	/**
	 * Case-insensitive but untrimmed: "Monday,FRIDAY" yields [2, 6], while " friday" or an unknown
	 * name is skipped without error. A result with no days denies every event.
	 */
	public ArrayList<Integer> convertAllowedDays(String allowedDays) {

		StringTokenizer st = new StringTokenizer(allowedDays, ",");

		String token;
		while (st.hasMoreTokens()) {
			token = st.nextToken().toLowerCase();

			Integer day = dayMap.get(token);

			if (day != null) {
				allowedDaysCollection.add(day);
			}
		}
		return allowedDaysCollection;
	}

	@PluginFactory
	public static DayFilter createFilter(@PluginAttribute(value = "level", defaultString = "ERROR") final Level level,
			@PluginAttribute(value = "onMatch", defaultString = "NEUTRAL") final Result match,
			@PluginAttribute(value = "onMismatch", defaultString = "DENY") final Result mismatch,
			@PluginAttribute(value = "allowedDays", defaultString = "") String allowedDays) {
		return new DayFilter(level, match, mismatch, allowedDays);
	}
}
