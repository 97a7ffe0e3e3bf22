/*
 * Converts a value to a String: a TransceiverAddress yields its getTrxAddressDB() result, any
 * other non-null value its toString(), and null stays null.
 */
package se.tortevio.interfaces.rmi.converters;

import org.apache.commons.beanutils.Converter;

import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;

public class TransceiverStringConverter implements Converter{

	@Override
	public Object convert(Class type, Object value) {
		if(value == null) {
			return null;
		}
		if (value instanceof TransceiverAddress) {
			return((TransceiverAddress)value).getTrxAddressDB();
		} else { 
			return value.toString();
		}				
	}

}
