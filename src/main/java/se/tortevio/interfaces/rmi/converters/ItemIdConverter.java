/*
 * Wraps a String value in an ItemId; the requested target type is ignored.
 */
package se.tortevio.interfaces.rmi.converters;

import org.apache.commons.beanutils.Converter;

import se.tortevio.basesupport.pojo.iteminfo.ItemId;

public class ItemIdConverter implements Converter{

	@Override
	public Object convert(Class type, Object value) {
		return new ItemId((String)value);
	}

}
