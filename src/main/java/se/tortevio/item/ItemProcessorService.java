package se.tortevio.item;

import java.util.List;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.esl.item.exception.ItemException;

/**
 * Feeds items one at a time to an ItemCallback, together with a running position that starts at 1.
 */
public interface ItemProcessorService {
	/**
	 * Loops over all items in item list and calls the item callback.
	 * 
	 * @param callback
	 *            callback to call
	 * @throws ItemException
	 */
	public int processAllItems(ItemCallback callback) throws ItemException;

	/**
	 * Loops over all given items in item list and calls the item callback.
	 * 
	 * @param items
	 *            items to be processed
	 * @param callback
	 *            callback to call
	 */
	public void processItems(List<Item> items, ItemCallback callback);

}
