/*
 * Lets an event pass as NEUTRAL only in configured months and denies it in the rest. Month names
 * from the allowedMonths attribute are turned once, at construction, into Calendar month
 * constants, which filter(LogEvent) compares with the current month.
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

@Plugin(name = "MonthFilter", category = "Core", elementType = "filter", printObject = true)
public class MonthFilter extends AbstractPricerFilter {

	private ArrayList<Integer> allowedMonthsCollection = new ArrayList<Integer>();
	/**
	 * Lower-case English month name to zero-based Calendar constant; both "feburary" and
	 * "february" give FEBRUARY, which is 1.
	 */
	private static Map<String, Integer> monthMap = new HashMap<String, Integer>();

	static {
		monthMap.put("january", Calendar.JANUARY);
		monthMap.put("feburary", Calendar.FEBRUARY);
		monthMap.put("february", Calendar.FEBRUARY);
		monthMap.put("march", Calendar.MARCH);
		monthMap.put("april", Calendar.APRIL);
		monthMap.put("may", Calendar.MAY);
		monthMap.put("june", Calendar.JUNE);
		monthMap.put("july", Calendar.JULY);
		monthMap.put("august", Calendar.AUGUST);
		monthMap.put("september", Calendar.SEPTEMBER);
		monthMap.put("october", Calendar.OCTOBER);
		monthMap.put("november", Calendar.NOVEMBER);
		monthMap.put("december", Calendar.DECEMBER);
	}

	private MonthFilter(final Level level, final Result onMatch, final Result onMismatch, String allowedMonths) {
		super(onMatch, onMismatch);
		this.level = level;
		// convertAllowedMonths fills and returns the field's own list, so the same list is kept.
		this.allowedMonthsCollection = convertAllowedMonths(allowedMonths);
	}

	public Result filter(final LogEvent logEvent) {

		// Calendar.MONTH is zero-based, the same scale as monthMap, so April reads 3 here and
		// matches the "april" entry.
		final int month = Calendar.getInstance().get(Calendar.MONTH);
		// Only NEUTRAL or DENY is returned; onMatch, onMismatch and level are not used by this
		// overload.
		Result result = Result.DENY;
		if (allowedMonthsCollection.contains(month)) {
			result = Result.NEUTRAL;
		}
		return result;
	}

	/**
	 * Case-insensitive, untrimmed lookup: "March,APRIL" gives [2, 3]; an unknown name or one with
	 * spaces is dropped silently, and a string with no valid names leaves the list empty so every
	 * event is denied.
	 */
	public ArrayList<Integer> convertAllowedMonths(String allowedMonths) {

		StringTokenizer st = new StringTokenizer(allowedMonths, ",");

		String token;
		while (st.hasMoreTokens()) {
			token = st.nextToken().toLowerCase();

			Integer month = monthMap.get(token);

			if (month != null) {
				allowedMonthsCollection.add(month);
			}
		}
		return allowedMonthsCollection;
	}

	@PluginFactory
	public static MonthFilter createFilter(@PluginAttribute(value = "level", defaultString = "ERROR") final Level level,
			@PluginAttribute(value = "onMatch", defaultString = "NEUTRAL") final Result match,
			@PluginAttribute(value = "onMismatch", defaultString = "DENY") final Result mismatch,
			@PluginAttribute(value = "allowedMonths", defaultString = "") String allowedMonths) {
		return new MonthFilter(level, match, mismatch, allowedMonths);
	}
}
