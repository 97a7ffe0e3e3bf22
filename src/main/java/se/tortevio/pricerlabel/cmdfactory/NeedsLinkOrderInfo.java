package se.tortevio.pricerlabel.cmdfactory;

import java.util.Map;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;

/**
 * IntentFactory calls setLinkItems first, then setLinkProperties, both keyed by link index.
 */
public interface NeedsLinkOrderInfo {
	
	/**
	 * Sets the links with their associated items, keyed by link index.
	 * 
	 * @param orderedItems items keyed by link index
	 * @throws UnsupportedNumberOfLinksException if the number of links is not supported
	 */
	void setLinkItems(Map<Integer, Item> orderedItems) throws UnsupportedNumberOfLinksException;
	
	/**
	 * Called after setLinkItems; keys are link indices from the stored link properties.
	 */
	void setLinkProperties(Map<Integer, LinkProperties> orderedProperties) throws UnsupportedNumberOfLinksException;

}
