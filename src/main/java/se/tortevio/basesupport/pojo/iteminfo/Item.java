/*
 * Keeps an item's property values in an insertion-ordered map keyed by property name, plus its SIC
 * list. The system-defined accessors build an ItemPropertyName from the property's name for each
 * lookup, and it finds the stored entry because names compare by text. Read failures stay quiet: a
 * missing property and an unreadable VALID_FROM both come back as null.
 */
package se.tortevio.basesupport.pojo.iteminfo;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.util.DateUtil;

/**
 * An item with its property values, keyed by property name, and its SICs.
 */
@Data
@NoArgsConstructor
public class Item implements Serializable {
    private static final long serialVersionUID = 1L;

    private ItemId itemId;
    /**
     * The initializer runs before the collection constructor's body, so that constructor fills
     * this map. The other constructor and the setter replace the map with a copy, so later changes
     * to the caller's map do not reach the item.
     */
    private Map<ItemPropertyName, ItemPropertyValue> itemProperties = new LinkedHashMap<>();
    private List<String> sicList;

    public Item(ItemId itemId, Map<? extends ItemPropertyName, ItemPropertyValue> itemProperties, List<String> sicList) {
        this.itemId = itemId;
        this.itemProperties = new LinkedHashMap<>(itemProperties);
        this.sicList = sicList;
    }

    /**
     * Builds an item from its property values. The item id is read from the ITEMID value.
     */
    public Item(Collection<ItemPropertyValue> values) {
        for (ItemPropertyValue value : values) {
            // A repeated name keeps its first position in the map but takes the later value.
            itemProperties.put(value.getName(), value);
        }
        String id = getItemPropertyString(SystemDefinedItemProperty.ITEMID);
        // Without an ITEMID value the item id stays null.
        this.itemId = id == null ? null : new ItemId(id);
    }

    public void setItemProperties(Map<? extends ItemPropertyName, ItemPropertyValue> itemProperties) {
        this.itemProperties = new LinkedHashMap<>(itemProperties);
    }

    public ItemPropertyValue getItemProperty(ItemPropertyName name) {
        return itemProperties.get(name);
    }

    public ItemPropertyValue getItemProperty(SystemDefinedItemProperty property) {
        return itemProperties.get(new ItemPropertyName(property.getName()));
    }

    /** The value of the property, or null when the item has no such property. */
    public String getItemPropertyString(ItemPropertyName name) {
        ItemPropertyValue value = getItemProperty(name);
        return value == null ? null : value.getValue();
    }

    public String getItemPropertyString(SystemDefinedItemProperty property) {
        return getItemPropertyString(new ItemPropertyName(property.getName()));
    }

    public String getItemName() {
        return getItemPropertyString(SystemDefinedItemProperty.ITEM_NAME);
    }

    /**
     * The VALID_FROM time of a delayed item, or null when the item has none or it can't be read.
     */
    public Date getValidFrom() {
        String value = getItemPropertyString(SystemDefinedItemProperty.VALID_FROM);
        if (value == null) {
            return null;
        }
        try {
            // Text longer than 19 characters is cut to its first 19 before parsing, so only that
            // leading part must match the pattern.
            return DateUtil.getDateFromString(value.length() > 19 ? value.substring(0, 19) : value, DateUtil.DATETIME_PATTERN);
        } catch (ParseException e) {
            return null;
        }
    }
}
