/*
 * Stores one link's property values as text keyed by ItemPropertyId, in no set order; equality
 * compares the whole map.
 */
package se.tortevio.basesupport.pojo.labelinfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;

/**
 * The property values of one link, keyed by property. Values are kept as text.
 */
@NoArgsConstructor
@ToString
@EqualsAndHashCode
public class LinkProperties implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<ItemPropertyId, String> linkProperties = new HashMap<>();

    public LinkProperties(Map<ItemPropertyId, ?> properties) {
        // Each value is converted with toString and a null value stays null; a null map throws
        // NullPointerException.
        properties.forEach((id, value) -> linkProperties.put(id, value == null ? null : value.toString()));
    }

    public Map<ItemPropertyId, String> getAllLinkProperties() {
        // Returns the live map, so changes made through it change this object.
        return linkProperties;
    }
}
