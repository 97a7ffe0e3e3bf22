package se.tortevio.interfaces.rmi.converters;

import java.util.Date;

import org.apache.commons.beanutils.Converter;

/**
 * Converter that converts date to another date
 */
public class DateConverter implements Converter{

	/**
	 * Converter that converts date to another date
	 */
	@Override
	public Object convert(Class type, Object value) {
		if(value == null) {
			return null;
		}
		// A fresh Date with the same millisecond value, so source and target never share one
		// mutable instance.
		return new  Date( ((Date)value).getTime());
	}

}
