/*
 * Exposes a model and items so that each item's IPF can be checked for a primary view.
 */
package se.tortevio.pricerlabel.cmdfactory;

import java.util.Map;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.eslconfig.configpojo.ESLModel;

public interface NeedsPrimaryViewVerification {
	ESLModel getModel();

	Map<Integer, Item> getItems();
}
