/*
 * Pairs a stored property definition with the system definition it came from, if there is one, and
 * answers questions about it by reading that definition. Name, number, size, history length, type
 * and visibility all come from id, so id must be set before any of these methods is called.
 * getItemProperty builds the pair for a system property from its defaults.
 */
package se.tortevio.basesupport.pojo.prc;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId.ItemPropertyType;

/**
 * An item property: its stored definition and, for a property the system defines, that
 * definition. A property without a system definition is a custom one.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ItemProperty implements Serializable {
    private static final long serialVersionUID = 1L;

    private ItemPropertyId id;
    private SystemDefinedItemProperty systemDefinition;

    /**
     * The default definition of a system-defined property. A string property that is configured
     * as a price field gets the type PRICE.
     */
    public static ItemProperty getItemProperty(SystemDefinedItemProperty property, boolean priceField) {
        // getDefaultItemPropertyId builds a new definition on each call, so changing its type
        // below leaves the enum's defaults untouched.
        ItemPropertyId id = property.getDefaultItemPropertyId();
        // Only STRING becomes PRICE: ITEM_NAME with priceField set gets PRICE, while GEO_LOCATION
        // keeps POSITION and PFI_UPDATE_TIME keeps DATETIME.
        if (priceField && id.getType() == ItemPropertyType.STRING) {
            id.setType(ItemPropertyType.PRICE);
        }
        return new ItemProperty(id, property);
    }

    public String getName() {
        return id.getName();
    }

    public int getNumber() {
        return id.getNumber();
    }

    public int getSize() {
        return id.getSize();
    }

    public int getHistoryLength() {
        return id.getHistoryLength();
    }

    public boolean isSystemDefault() {
        return systemDefinition != null;
    }

    public boolean isPriceField() {
        return id.getType() == ItemPropertyType.PRICE;
    }

    public boolean isPosition() {
        return id.getType() == ItemPropertyType.POSITION;
    }

    public boolean isVisibleInWebGui() {
        // visible is an int, and any nonzero value counts as visible, not only 1.
        return id.getVisible() != 0;
    }
}
