/*
 * Performs item writes, each in its own transaction. The item row is written through ItemDao, and
 * the SIC list is then reconciled by updateItemSICs. PriceChangeStatisticsService turns the
 * request into the returned ItemUpdateInfo. Updates also evict the item from the item cache when
 * that cache is active, but creation does not. The system parameters SIC_ALLOW_MOVING_SIC and
 * SIC_APPEND decide whether SICs owned by other items may be taken over, and whether new SICs
 * replace or extend the item's current set.
 */
package se.tortevio.esl.item;

import com.google.common.base.CharMatcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.cache.CacheFactory;
import se.tortevio.basesupport.cache.CacheName;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.exception.ItemException;
import se.tortevio.esl.item.exception.ItemNameException;
import se.tortevio.esl.item.exception.ItemSicException;
import se.tortevio.esl.item.exception.ItemSicIdExistsAsItemException;
import se.tortevio.esl.item.pricechangestatistics.PriceChangeStatisticsService;
import se.tortevio.jpa.dao.item.ItemDao;
import se.tortevio.jpa.dao.item.ItemDelayedDao;
import se.tortevio.jpa.dao.item.ItemSicDao;
import se.tortevio.jpa.entity.item.ItemSic;
import se.tortevio.jpa.exception.PricerDBException;
import se.tortevio.jpa.exception.PricerEntityExistsException;

@Service("ItemUpdateService")
public class ItemUpdateServiceImpl implements ItemUpdateService
{
  private static final Logger log = LogManager.getLogger(ItemUpdateServiceImpl.class);
  
  @Autowired private ItemSicDao itemSicDao;
  @Autowired private ItemDao itemDao;
  @Autowired private ItemDelayedDao itemDelayedDao;
  @Autowired private PriceChangeStatisticsService priceChangeStatisticsService;  
  @Autowired private SystemParameterInternal systemParameter;
  @Autowired private CacheFactory cacheFactory;

  /**
   * REQUIRES_NEW suspends any caller transaction, so this update commits or rolls back on its own.
   */
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  @Override
  public ItemUpdateInfo updateItem(List<String> sics, ItemUpdateRequest itemUpdateRequest, Item currentItem) throws ItemException, ItemSicException, ItemSicIdExistsAsItemException, ItemNameException
  {
    itemDao.updateItem(itemUpdateRequest);
    // A null list leaves the SICs untouched. An empty list still goes through updateItemSICs,
    // which with SIC_APPEND off deletes all of the item's SICs.
    if(sics != null) updateItemSICs(itemUpdateRequest.getItemId(), sics);
    
    // The current item's properties act as the previous values for the price comparison, so
    // currentItem must not be null.
    ItemUpdateInfo response = priceChangeStatisticsService.handlePriceChangeStats(itemUpdateRequest, currentItem.getItemProperties(), false);
    
    //Always remove item from cache when updating
    removeItemFromCache(itemUpdateRequest.getItemId());
    
    return response;
  }

  @Override
  public void removeItemFromCache(ItemId itemId)
  {
    // With the item cache parameter off, nothing is evicted.
    if(systemParameter.getBoolean(SystemParameters.ITEM_CACHE_ACTIVE))
    {
      cacheFactory.getCache(CacheName.ITEMS).remove(itemId);
    }
  }

  @Transactional(propagation = Propagation.REQUIRES_NEW)
  @Override
  public ItemUpdateInfo createItem(List<String> sics, ItemUpdateRequest itemUpdateRequest)
      throws ItemException, ItemSicIdExistsAsItemException, ItemSicException, ItemNameException
  {
    itemDao.createItem(itemUpdateRequest);
    // Unlike updateItem, an empty list is skipped here, since a new item has no SICs to clear.
    if(sics != null && sics.size() > 0) updateItemSICs(itemUpdateRequest.getItemId(), sics);
    // No previous properties exist for a new item, so null is passed.
    return priceChangeStatisticsService.handlePriceChangeStats(itemUpdateRequest, null, true);
  }
  
  /**
   * Validates, filters and stores the SICs for one item. Any SIC containing whitespace aborts the
   * call before anything is stored. SICs that equal an existing item id are dropped but saved
   * past, and SICs owned by other items are moved or rejected. Only then are the rest stored.
   */
  private void updateItemSICs(ItemId itemId, List<String> sics) throws ItemSicException, ItemSicIdExistsAsItemException, ItemNameException
  {
    List<ItemSic> newItemSic = new ArrayList<>();
    for (String sic : sics)
    {
      //A sic may not contain whitespace
      if(CharMatcher.whitespace().matchesAnyOf(sic))
      {
        throw new ItemNameException("Invalid item id: "+sic);
      }
      newItemSic.add(new ItemSic(sic, itemId.getItemId()));
    }
    
    // Example: with sics A and B, where A is already an item id, only B is stored and
    // ItemSicIdExistsAsItemException is thrown at the end.
    List<ItemSic> itemsWhichExistsAsExistingItem = getSicsWhichAreAlreadyAnItem(newItemSic);
    boolean existItemId = false;
    if(itemsWhichExistsAsExistingItem.size() > 0)
    {
      existItemId = true;
      newItemSic.removeAll(itemsWhichExistsAsExistingItem);
      List<String> existingItemIds = itemsWhichExistsAsExistingItem.stream().map(itemSic -> itemSic.getItemid()).collect(Collectors.toList());
      log.debug("L45430 : Sic already exist as ItemId: "+StringUtils.join(existingItemIds, ","));
    }
    
    // Returns null for an empty list, which the check below treats as no conflicts.
    List<String> usedSics = findUsedSics(newItemSic);
    
    if(usedSics != null && usedSics.size() > 0)
    {
      // Moving deletes the other item's SIC row so it can be saved for this item. A failed delete
      // is only logged, and the later persist may then fail.
      if (systemParameter.getBoolean(SystemParameters.SIC_ALLOW_MOVING_SIC))
      {
        for (String sicId : usedSics)
        {
          ItemSic existingSic = itemSicDao.findFromSicCode(sicId);
          if(existingSic != null)
          {
            try
            {
              itemSicDao.remove(existingSic);
            }
            catch (PricerDBException e)
            {
              log.error("L44715 : Error when removing old sics.", e);
            }
          }
        }
      }
      else
        throw new ItemSicException("Sic already exist for another Item and System parameter SIC_ALLOW_MOVING_SIC is set to false");
    }
    
    // True adds to the SICs already stored for the item, while false first removes all of them,
    // making the list a full replacement.
    if (systemParameter.getBoolean(SystemParameters.SIC_APPEND))
    {
    	saveSics(newItemSic);
    }
    else
    {
      itemSicDao.removeByitemId(itemId);
      // Now save the new...
      saveSics(newItemSic);
    }
    
    // Thrown only after saving, so the remaining valid SICs are kept.
    if(existItemId)
    {
      throw new ItemSicIdExistsAsItemException("Sic already exist as ItemId");
    }
  }

  private List<String> findUsedSics(List<ItemSic> itemSics)
  {
    if(itemSics.isEmpty()) return null;
    return itemSicDao.findUsedSics(itemSics);
  }

  private List<ItemSic> getSicsWhichAreAlreadyAnItem(List<ItemSic> itemSics)
  {
    List<ItemSic> areAlreadyItem = new ArrayList<>();
    for (ItemSic itemSic : itemSics)
    {
      // Checks each SIC as an item id, costing one DAO lookup per SIC.
      ValidItemId id = new ValidItemId(itemSic.getSic());
      if(itemDao.itemExists(id))
      {
        areAlreadyItem.add(itemSic);
      }
    }
    return areAlreadyItem;
  }
  
  private boolean saveSics(List<ItemSic> itemSics)
  {
    try
    {
      // Every entry was built with the same item id, so the first one identifies the item whose
      // stored SICs are loaded.
      if(itemSics.isEmpty()) return true;
      //Get previous itemSics existing in db and add only new ones
      Set<ItemSic> savedItemSics = new HashSet<>(itemSicDao.findAllFromItemId(itemSics.get(0).getItemid()));
      for (ItemSic itemSic : itemSics)
      {
        // Skipping depends on ItemSic equality, since HashSet.contains uses equals and hashCode.
        if(savedItemSics.contains(itemSic)) continue;
        if(!itemSicDao.persist(itemSic, false))
        {
          log.debug("D37087 : SIC already exists : "+itemSic);
        }
      }
    }
    catch (PricerEntityExistsException e)
    {
      // An existing entity ends the loop, so later SICs in the list are not persisted, and the
      // method still returns true.
      log.info("I37083 : ItemSIC already exists " + itemSics, e);
    }
    return true;
  }

  /**
   * The read-only transaction only checks existence and writes nothing.
   */
  @Transactional(readOnly = true)
  @Override
  public boolean itemExists(ItemId itemId)
  {
    return itemDao.itemExists(itemId);
  }

  /**
   * Adds a delayed update for the item, or updates it if one exists
   */
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  @Override
  public void addTimedUpdate(ItemUpdateRequest itemUpdateRequest, Date timeToUpdateAt)
  {
    itemDelayedDao.addOrUpdateEntry(itemUpdateRequest, timeToUpdateAt);
  }

}
