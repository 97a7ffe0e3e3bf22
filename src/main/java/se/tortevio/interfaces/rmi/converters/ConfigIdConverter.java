package se.tortevio.interfaces.rmi.converters;

import org.apache.commons.beanutils.Converter;

import se.tortevio.serverapi.ec.ConfigId;

/**
 * Converter that converts integer to ConfigId
 */
public class ConfigIdConverter implements Converter{

	/**
	 * Converter that converts integer to ConfigId
	 */
	@Override
	public Object convert(Class type, Object value) {
		if(value == null) {
			return null;
		}
		// Value must be an Integer; any other type throws ClassCastException.
		return new ConfigId((Integer)value);
	}

}
