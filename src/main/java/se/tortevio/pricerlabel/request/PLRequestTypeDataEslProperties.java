/*
 * Carries a list of ESL property values as request data; the list is stored as given rather than
 * copied, and equality also compares the superclass fields.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import se.tortevio.basesupport.pojo.general.PropertyValue;

@Data
@EqualsAndHashCode(callSuper = true)
public class PLRequestTypeDataEslProperties extends PLRequestTypeDataNoOp {
    private final List<PropertyValue> eslProperties;

    @ConstructorProperties("eslProperties")
    public PLRequestTypeDataEslProperties(List<PropertyValue> eslProperties) {
        this.eslProperties = eslProperties;
    }
}
