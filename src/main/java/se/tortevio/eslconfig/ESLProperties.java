/*
 * Holds a label's properties keyed by property id, which resolveProperty reads after the item and
 * the link. Adding the same id again replaces its value.
 */
package se.tortevio.eslconfig;

import java.util.HashMap;
import java.util.Map;

import se.tortevio.basesupport.pojo.prc.ItemPropertyId;

/**
 * The label's own properties (barcode, state, battery...), read by fields like item properties.
 */
public class ESLProperties {

    private final Map<ItemPropertyId, String> properties = new HashMap<>();

    public void addESLProperty(ItemPropertyId id, String value) {
        properties.put(id, value);
    }

    /**
     * Null when the label has no such property.
     */
    public String getESLProperty(ItemPropertyId id) {
        return properties.get(id);
    }
}
