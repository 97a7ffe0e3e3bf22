/*
 * When argument is set it is used as it stands and the property id is ignored. When neither
 * resolves to a value, the field generator passes an empty string.
 */
package se.tortevio.eslconfig.configpojo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;

/**
 * One argument of a conversion: a literal, or the value of an item property.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ESLConversionArgument implements Serializable {

    private static final long serialVersionUID = 1L;

    private String argument;
    private ItemPropertyId itempropertyId;
}
