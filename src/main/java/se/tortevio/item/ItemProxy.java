package se.tortevio.item;

import java.sql.SQLException;
import java.util.List;

import lombok.NonNull;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

/**
 * Entry point the server uses for item data. initialize must run first. initializeFutureUpdates
 * needs the other back-office services started, because it depends on back-add functionality.
 */
public interface ItemProxy {
	public static final String SZ_ITEM_ID = "ITEMID";

	/**
	 * Initialization of the API. This method is used by the server to
	 * load settings and cache data,
	 * 
	 * @throws InitializationException
	 */
	public void initialize() throws InitializationException;

	/**
	 * Initialize the future updates. This functionality is started after the
	 * rest of the services have been started. Dependencies to back-add
	 * functionality requires that all back-office components are ready.
	 * @throws InitializationException 
	 */
	public void initializeFutureUpdates() throws InitializationException;

	/**
	 * Checks if item, item id, is present in item database.
	 * @param itemId item id to check
	 * @return true, if item is present in item-DB
	 */
	boolean isItemPresent(ItemId itemId);

	/**
	 * Get length of item id max from configuration
	 * @return
	 */
    int getItemIdLength();

    /**
	 * Deletes an item from the database in live mode, or stores an update
	 * in queue in the trx file.
	 * 
	 * @param itemId
	 *            valid id of the item
	 * @return
	 * @throws SQLException
	 */
	ResultCode deleteItem(@NonNull ValidItemId itemId, boolean modeTransactionTables) throws SQLException;

	/**
	 * Get the next future update time for given item
	 * @param itemId
	 * @return
	 */
    String getNextFutureUpdateTime(ValidItemId itemId);

    /**
     * Get linked items including visibility, invisible items are removed before the pl update
     * @param barcode
     * @return
     */
    List<ItemLink> getLinkedItemsIncludingInvisible(ValidESLBarcode barcode);
}
