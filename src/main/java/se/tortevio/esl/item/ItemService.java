package se.tortevio.esl.item;

import java.util.List;
import java.util.Map;

import se.tortevio.Remote.RemoteItem;
import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.esl.type.UnknownDeviceTypeException;

/**
 * Public item operations. ItemServiceInternal extends this with create, update, cache and
 * delayed-update operations.
 */
public interface ItemService
{
  ResultCode deleteItem(ItemId itemId, boolean isRealBarcode);

  RemoteItem getItemRemote(String itemId);
  
  List<RemoteItem> getItemDelayed(String afterThisDateStr);
  
  Map<String, String> getPLInfo(String itemId);
  
  List<String> supplementaryItemSearch(String searchString);

  List<Object[]> getDelayedUpdatesGroupedByDate();
  
  /**
   * @param itemId
   * @return the Item dependent on parameter and supplied itemId, with or without properties
   */
  Item getItemAcceptingNull(ItemId itemId);
  
  /**
   * @param itemId id of item
   * @return the Item (without properties) or null if no Item with supplied id 
   */
  Item getItem(String itemId) throws IllegalArgumentException;

  /** Returns list of Item objects and its properties with given offset from first row*/
  List<Item> getItems(int firstResult, int maxResults);
  
  int getNumberOfLinkedItems();
  
  int getItemsCount();
  
  /*Gets all items linked to the given barcode*/
  List<RemoteItem> getLinkedItems(ESLBarcode barcode) throws UnknownDeviceTypeException, InvalidBarcodeException;
}
