/*
 * Pair of an optional name and an optional number; @Data equality compares both.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;

/**
 * Names a label or link property by name, by PFI number or both. A null number means the property
 * is given by name only.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PropertyId implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Boxed so that it can be null. Because equality includes it, PropertyId("price") is not equal
     * to PropertyId("price", 5).
     */
    private Integer number;

    public PropertyId(String name) {
        this(name, null);
    }

    public PropertyId(ItemPropertyId itemPropertyId) {
        // Copies both parts from the ItemPropertyId as they are.
        this(itemPropertyId.getName(), itemPropertyId.getNumber());
    }
}
