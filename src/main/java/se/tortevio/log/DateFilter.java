/*
 * Lets an event pass as NEUTRAL only on configured days of the month and denies it on every other
 * day. The allowedDates attribute is parsed once, at construction, into a list of day numbers that
 * filter(LogEvent) checks against the current date from the default Calendar.
 */
package se.tortevio.log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

@Plugin(name = "DateFilter", category = "Core", elementType = "filter", printObject = true)
public class DateFilter extends AbstractPricerFilter {

	private ArrayList<Integer> allowedDatesCollection = new ArrayList<Integer>();

	private DateFilter(final Level level, final Result onMatch, final Result onMismatch, String allowedDates) {
		super(onMatch, onMismatch);
		this.level = level;
		// convertAllowedDates appends to the field's own list and returns that same list, so this
		// assignment keeps it.
		this.allowedDatesCollection = convertAllowedDates(allowedDates);
	}

	public Result filter(final LogEvent logEvent) {

		// Calendar.DATE is the day of the month, 1 to 31, in the default time zone.
		final int date = Calendar.getInstance().get(Calendar.DATE);
		// Only NEUTRAL or DENY is returned here; onMatch, onMismatch and level play no part in
		// this overload.
		Result result = Result.DENY;
		if (allowedDatesCollection.contains(date)) {
			result = Result.NEUTRAL;
		}
		return result;
	}

	/**
	 * Splits on commas: "5" adds 5, "5-8" adds 5, 6, 7 and 8, and a reversed range such as "8-5"
	 * adds nothing. Tokens are not trimmed, so "5, 6" throws NumberFormatException on " 6" out of
	 * the constructor. With no tokens the list stays empty and every event is denied.
	 */
	public ArrayList<Integer> convertAllowedDates(String allowedDates) {

		StringTokenizer stringTokenizer = new StringTokenizer(allowedDates, ",");

		String token;
		while (stringTokenizer.hasMoreTokens()) {
			token = stringTokenizer.nextToken();
			
			if (!token.contains("-")) {
				allowedDatesCollection.add(new Integer(token));
			} else {
				int startDate = new Integer(token.substring(0, token.indexOf("-")));
				int endDate = new Integer(token.substring(token.indexOf("-") + 1, token.length()));

				for (int i = startDate; i <= endDate; ++i) {
					allowedDatesCollection.add(i);
				}
			}
		}
		return allowedDatesCollection;
	}

	@PluginFactory
	public static DateFilter createFilter(@PluginAttribute(value = "level", defaultString = "ERROR") final Level level,
			@PluginAttribute(value = "onMatch", defaultString = "NEUTRAL") final Result match,
			@PluginAttribute(value = "onMismatch", defaultString = "DENY") final Result mismatch,
			@PluginAttribute(value = "allowedDates", defaultString = "") String allowedDates) {
		return new DateFilter(level, match, mismatch, allowedDates);
	}
}
