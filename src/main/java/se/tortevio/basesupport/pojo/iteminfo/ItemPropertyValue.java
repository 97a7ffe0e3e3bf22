/*
 * Holds one property value with its name and, when built from an ItemPropertyId, that id's number.
 */
package se.tortevio.basesupport.pojo.iteminfo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;

/**
 * The value of one item property, with the property's name and its PFI number where known.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ItemPropertyValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private ItemPropertyName name;
    private Integer number;
    private String value;

    public ItemPropertyValue(ItemPropertyName name, String value) {
        // The number stays null when only a name is known.
        this(name, null, value);
    }

    public ItemPropertyValue(ItemPropertyId id, String value) {
        // The id itself serves as the name, and a null id throws NullPointerException at
        // getNumber.
        this(id, id.getNumber(), value);
    }
}
