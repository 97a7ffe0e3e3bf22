/*
 * Normalises an item id using rules from the UI configuration service, which are fetched again on
 * every call. getModifiedItemId trims the id, left-pads it with zeros, applies the weight or
 * extract filters and then optionally strips leading zeros. Each step takes the previous step's
 * output.
 */
package se.tortevio.util;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.search.util.ExtractItemFilter;
import se.tortevio.search.util.ItemIdFilter;
import se.tortevio.search.util.WeightedItemFilter;
import se.tortevio.webserver.UiConfigurationService;

@Component
public class ItemIdModifier {

	private static final Pattern weightPattern = Pattern.compile("^[0-9nwW]+$");
	private static final Pattern extractPattern = Pattern.compile("^[0-9en]+$");
	private static final Pattern padWithZerosPattern = Pattern.compile("^[0-9]+-[0-9]+$");
	private static final Pattern pureNumberPattern = Pattern.compile("^[0-9]+$");
	private final UiConfigurationService uiConfigurationService;

	@Autowired
	public ItemIdModifier(final UiConfigurationService uiConfigurationService) {
		this.uiConfigurationService = uiConfigurationService;
	}

	String getFilteredItemId(final String id) {
		String itemId = id;
		for (Map.Entry<String, String> rule : getItemIdFilters().entrySet()) {
			ItemIdFilter filter = null;
			// A key of only digits and n, w or W picks a weight filter, so a pure-digit key is
			// weighted. Otherwise a key of digits, e and n picks an extract filter, and any other
			// key is skipped. Filters run in map order, each on the previous result.
			if (weightPattern.matcher(rule.getKey()).matches()) {
				filter = new WeightedItemFilter();
			} else if (extractPattern.matcher(rule.getKey()).matches()) {
				filter = new ExtractItemFilter();
			}
			if (filter != null) {
				filter.setPattern(rule.getKey());
				filter.setReplaceWith(rule.getValue());
				itemId = filter.modifyItemId(itemId);
			}
		}
		return itemId;
	}

	String completeWithZeros(final String itemId) {
		String modifiedItemId = itemId;

		for (Map.Entry<String, String> rule : getPadWithLeadingZerosRules().entrySet()) {
			if (padWithZerosPattern.matcher(rule.getKey()).matches()
					&& pureNumberPattern.matcher(rule.getValue()).matches()) {

				Integer min = Integer.parseInt(rule.getKey().split("-")[0]);
				Integer max = Integer.parseInt(rule.getKey().split("-")[1]);
				Integer leftPad = Integer.parseInt(rule.getValue());

				// An inverted range, or a max not below the pad length, ends the whole scan and
				// returns the id unpadded, even if later rules would match.
				if (min > max || max >= leftPad) {
					return modifiedItemId;
				}
				// Example: the rule "5-7" to "10" pads the 6-character id 123456 to 0000123456.
				// Only the first matching rule is applied.
				if (modifiedItemId.length() >= min && modifiedItemId.length() <= max
						&& modifiedItemId.length() < leftPad) {
					modifiedItemId = StringUtils.leftPad(modifiedItemId, leftPad, "0");
					break;
				}
			}
		}

		return modifiedItemId;
	}

	public static String truncateLeadingZeros(String itemId) {
		if (itemId != null) {
			int x = 0;
			// An id of only zeros becomes empty, and null is returned as is.
			while (x < itemId.length() && itemId.charAt(x) == '0') {
				x++;
			}
			return itemId.substring(x);
		}
		return itemId;
	}

	public String getModifiedItemId(final String itemId) {
		// Unlike String.trim, this removes at most one whitespace character at each end.
		final String trimmedItemId = itemId.replaceAll("^\\s", "").replaceAll("\\s$", "");

		return isTruncateLeadingZeros() ? truncateLeadingZeros(getFilteredItemId(completeWithZeros(trimmedItemId)))
				: getFilteredItemId(completeWithZeros(trimmedItemId));
	}

	private Map<String, String> getItemIdFilters() {
		return uiConfigurationService.getItemIdFilters();
	}

	private Map<String, String> getPadWithLeadingZerosRules() {
		return uiConfigurationService.getPadWithLeadingZerosRules();
	}

	private boolean isTruncateLeadingZeros() {
		return uiConfigurationService.isTruncateLeadingZeros();
	}
}
