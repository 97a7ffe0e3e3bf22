/*
 * Pairs a PropertyId with a string value; @Data equality compares both.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;

/**
 * The value of a label or link property.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PropertyValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private PropertyId id;
    private String value;

    /**
     * A system defined property, named by its name only.
     */
    public PropertyValue(SystemDefinedItemProperty property, String value) {
        // Builds a name-only PropertyId, so its number is null, and the value is not equal to one
        // whose id also carries a number.
        this(new PropertyId(property.getName()), value);
    }
}
