/*
 * Builds an internal PropertyValue from a 4.7 or 5.0 public property value, picking the source
 * type by the version given at construction. In both branches a new PropertyId is made from the
 * nested id's name and number and paired with the value, so the result holds no reference to the
 * input's id object.
 */
package se.tortevio.interfaces.rmi.converters;

import java.beans.ConstructorProperties;

import se.tortevio.basesupport.pojo.general.PropertyId;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.interfaces.public_4_7.PropertyValue_4_7;
import se.tortevio.interfaces.public_5_0.PropertyValue_5_0;

/**
 * Converts a public API 4.7 or 5.0 property value into a PropertyValue
 */
public class PropertyValueConverter implements PublicApiConverter {

    private final Version version;

    @Override
    public Object convert(Class type, Object value) {
        if (value == null) {
            return null;
        }
        
        // A value of the other version's type makes the cast fail with ClassCastException.
        switch (version) {
			case R4_7:
				PropertyValue_4_7 propertyValue47 = (PropertyValue_4_7) value;
				return new PropertyValue(        						
						new PropertyId(propertyValue47.getId().getName(), propertyValue47.getId().getNumber()),
						propertyValue47.getValue());
			case R5_0:
				PropertyValue_5_0 propertyValue50 = (PropertyValue_5_0) value;
				return new PropertyValue(        						
						new PropertyId(propertyValue50.getId().getName(), propertyValue50.getId().getNumber()),
						propertyValue50.getValue());
			default: return null;            
        }     
    }

    @ConstructorProperties({"version"})
    public PropertyValueConverter(Version version) {
        this.version = version;
    }

}
