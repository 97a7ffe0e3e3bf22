package se.tortevio.esl.item;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.esl.item.exception.ItemException;
import se.tortevio.esl.item.exception.ItemItemIdExistsAsSicException;
import se.tortevio.esl.item.exception.ItemNameException;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.esl.item.exception.ItemSicException;
import se.tortevio.esl.item.exception.ItemSicIdExistsAsItemException;
import se.tortevio.jpa.entity.item.ItemSic;

/**
 * The inherited getItem(String) returns null when no item exists. getItem(ItemId) here throws
 * ItemNotExistException instead.
 */
public interface ItemServiceInternal extends ItemService
{
  void init();
  
  /**
   * Arguments come in a different order from ItemUpdateService.updateItem, which takes the sics
   * first.
   */
  ItemUpdateInfo updateItem(ItemUpdateRequest itemUpdateRequest, Item item, List<String> sics) throws ItemException, ItemSicException, ItemSicIdExistsAsItemException, ItemNameException;
  
  void initTimedUpdates() throws InitializationException; 
  
  /**
   * Unlike ItemUpdateService.addTimedUpdate, this one declares ItemException.
   */
  void addTimedUpdate(ItemUpdateRequest itemUpdateRequest, Date timeOfUpdate) throws ItemException;
  
  /**
   * Creates a valid item id from given id
   * @param itemId
   * @return null if itemId is blank
   */
  ValidItemId getValidItemId(String itemId);
  
  /**
   * Returns the same id but as a valid id
   * @param itemId
   * @return null if itemId is null
   */
  ValidItemId getValidItemId(ItemId itemId);

  void clearItemCache();
  
  void removeItemFromCache(ItemId itemId);
  
  /**
   * @param itemId
   * @return the Item with supplied itemId
   * @throws ItemNotExistException if Item with supplied itemId not exist
   */
  Item getItem(ItemId itemId) throws ItemNotExistException;
  
  List<Item> getItems(List<ItemId> itemIds) throws RemoteException;
  
  /**
   * Returns ItemSic entities. getAllSICs returns only the SIC codes, and ItemPopulator uses that
   * for every populated row.
   */
  List<ItemSic> getAllItemSICs(ItemId itemId);
  
  List<String> getAllSICs(ItemId itemId);

  ItemUpdateInfo createNewItem(ItemUpdateRequest itemUpdateRequest, List<String> sics) throws ItemException, ItemSicException, ItemItemIdExistsAsSicException, ItemSicIdExistsAsItemException, ItemNameException;

  boolean itemExists(ItemId itemId);

  Item getItemForPreload(ItemId itemId);
  
  /**
   * Overloads the inherited getItemDelayed(String). It returns property maps instead of RemoteItem
   * objects.
   */
  Collection<String> getTimedUpdatesForExecution(Date date);

  /** Deletes a delayed item update in database, not deleting selected item */
  void deleteItemDelayed(String itemId, String date);
  
  /** Gets item delayed from database */
  List<Map<ItemPropertyName, ItemPropertyValue>> getItemDelayed(Date currentDate);
  
  List<ItemPropertyValue> getItemPropertyValues(ItemPropertyName property);

  /**
   * Returns list of Item objects and its properties with given offset from first row
   */
  @Override
  List<Item> getItems(int firstResult, int maxResults);
}
