/*
 * Declares the write side of item handling. Items can be updated or created together with their
 * SIC lists, each returning an ItemUpdateInfo. Updates can also be stored to run at a later time.
 * Alongside these are an existence check and eviction of a single item from the item cache.
 */
package se.tortevio.esl.item;

import java.util.Date;
import java.util.List;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.esl.item.exception.ItemException;
import se.tortevio.esl.item.exception.ItemNameException;
import se.tortevio.esl.item.exception.ItemSicException;
import se.tortevio.esl.item.exception.ItemSicIdExistsAsItemException;

public interface ItemUpdateService
{
  void removeItemFromCache(ItemId itemId);
  
  /**
   * The existing Item carries the property values from before the update.
   */
  ItemUpdateInfo updateItem(List<String> sics, ItemUpdateRequest itemUpdateRequest, Item item) throws ItemException, ItemSicException, ItemSicIdExistsAsItemException, ItemNameException;

  ItemUpdateInfo createItem(List<String> sics, ItemUpdateRequest itemUpdateRequest) throws ItemException, ItemSicIdExistsAsItemException, ItemSicException, ItemNameException;

  boolean itemExists(ItemId itemId);
  
  void addTimedUpdate(ItemUpdateRequest itemUpdateRequest, Date timeToUpdateAt);
}
