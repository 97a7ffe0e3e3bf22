/*
 * Builds an internal PropertyId from a public API property id, casting the value to the 4.7 or 5.0
 * type chosen by the version given at construction and copying its name and number. A 4.7 name
 * first passes through a renaming step; 5.0 names are copied as they are.
 */
package se.tortevio.interfaces.rmi.converters;

import java.beans.ConstructorProperties;

import se.tortevio.basesupport.pojo.general.PropertyId;
import se.tortevio.interfaces.public_4_7.PropertyId_4_7;
import se.tortevio.interfaces.public_5_0.PropertyId_5_0;
import se.tortevio.interfaces.rmi.PricerPublicAPIRmiImpl_4_7;

/**
 * Converts a public API 4.7 or 5.0 property id into a PropertyId
 */
public class PropertyIdConverter implements PublicApiConverter {

    private final Version version;

    @Override
    public Object convert(Class type, Object value) {
        if (value == null) {
            return null;
        }
        
        // The value must be an instance of the version's type, or the cast throws
        // ClassCastException.
        switch (version) {
			case R4_7:	
				PropertyId_4_7 id_4_7 = (PropertyId_4_7) value;
				return new PropertyId(saveNamePreservingR47Behavior(id_4_7), id_4_7.getNumber());
			case R5_0:
				PropertyId_5_0 property_5_0  = (PropertyId_5_0) value;						
				return new PropertyId(property_5_0.getName(), property_5_0.getNumber());
			default: return null;            
        }            
        
    }
    
	// Maps the 4.7 name LOCATIONID (any case) to PLLOCATION
	private String saveNamePreservingR47Behavior(PropertyId_4_7 id) {
		// Example: a name of "LocationId" matches case-insensitively and becomes PLLOCATION's
		// name, while any other name is returned unchanged; a null name never matches and stays
		// null.
		if (PricerPublicAPIRmiImpl_4_7.PlLocation47.LOCATIONID.name().equalsIgnoreCase(id.getName())) {
			return PricerPublicAPIRmiImpl_4_7.PlLocation47.PLLOCATION.name();
		}
		return id.getName();
	}

    @ConstructorProperties({"version"})
    public PropertyIdConverter(Version version) {
        this.version = version;
    }
}
