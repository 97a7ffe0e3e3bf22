package se.tortevio.item;

import se.tortevio.basesupport.pojo.iteminfo.Item;

/**
 * Callback handed one item at a time, together with its row index.
 */
public interface ItemCallback {
	/**
	 * Processes one item.
	 * @param item the item
	 * @param rowIndex the row index
	 */
	public void processItem(Item item, int rowIndex);
}
