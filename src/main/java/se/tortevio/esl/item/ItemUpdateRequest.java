package se.tortevio.esl.item;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

import lombok.Getter;
import lombok.ToString;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.util.DateTimeService;

/**
 * Simple encapsulation of item and all its properties
 */
@ToString
public class ItemUpdateRequest
{
  @Getter private final ItemId itemId;
  private final Map<ItemPropertyName, ItemPropertyValue> properties;
  @Getter private List<String> sics;
  public static final FastDateFormat pfiUpdateTimeDateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

  public ItemUpdateRequest(ItemId itemId, Map<ItemPropertyName, ItemPropertyValue> properties, List<String> sics)
  {
    this(itemId, properties);
    // This stays null when the two-argument constructor is used. ItemUpdateServiceImpl.updateItem
    // then leaves the item's SICs untouched.
    this.sics = sics;
  }

  public ItemUpdateRequest(ItemId itemId, Map<ItemPropertyName, ItemPropertyValue> properties)
  {
    this.itemId = itemId;
    // Copies the map, so the puts below never change the caller's map.
    this.properties = new HashMap<>(properties);
    //Make sure the itemid exists, as its needed to be able to do update/create
    ItemPropertyId idpId = ItemProperty.getItemProperty(SystemDefinedItemProperty.ITEMID, false).getId();
    // Always overwrites any item id property in the supplied map with itemId. This keeps the two
    // consistent for update and create.
    this.properties.put(idpId, new ItemPropertyValue(idpId, itemId.getItemId()));
    //Set default value for update time
    ItemPropertyId pfiUpdateTimeId = SystemDefinedItemProperty.PFI_UPDATE_TIME.getDefaultItemPropertyId();
    // An update time already in the map is kept. Only a missing one is filled with the current
    // time from DateTimeService.
    if(!this.properties.containsKey(pfiUpdateTimeId))
    {
      Date now = PricerApplicationContextHolder.getBean(DateTimeService.class).getCurrentDate();
      this.properties.put(pfiUpdateTimeId, new ItemPropertyValue(pfiUpdateTimeId, pfiUpdateTimeDateFormat.format(now)));
    }
    
  }

  /**
   * Tries to return item property with given name (without database prefixes), returns null if not set
   * 
   * @param name - id.propertyName of property to return
   * @return null if not set on item
   */
  public String getPropertyValue(ItemPropertyName name)
  {
    ItemPropertyValue propertyValue = properties.get(name);
    if(propertyValue == null) return null;
    return propertyValue.getValue();
  }

  /**
   * Returns the internal map itself, not a copy.
   */
  public Map<? extends ItemPropertyName, ItemPropertyValue> getPropertyMap()
  {
    return properties;
  }

  public boolean containsProperty(ItemPropertyId id)
  {
    return properties.containsKey(id);
  }

  public String removeProperty(ItemPropertyId id)
  {
    ItemPropertyValue removed = properties.remove(id);
    return removed == null ? null : removed.getValue();
  }

  public String putProperty(ItemPropertyName idproperty, ItemPropertyValue value)
  {
    ItemPropertyValue previous = properties.put(idproperty, value);
    return previous == null ? null : previous.getValue();
  }
}
