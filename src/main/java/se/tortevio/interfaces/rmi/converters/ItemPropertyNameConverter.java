package se.tortevio.interfaces.rmi.converters;

import org.apache.commons.beanutils.Converter;

import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;

/**
 * Converter that converts string to ItemPropertyName
 */
public class ItemPropertyNameConverter implements Converter{

	/**
	 * Converter that converts string to ItemPropertyName
	 */
	@Override
	public Object convert(Class type, Object value) {
		if(value == null) {
			return null;
		}
		// Value must be a String; the name is wrapped as given, with no trimming or case change.
		return new ItemPropertyName((String)value);
	}

}
