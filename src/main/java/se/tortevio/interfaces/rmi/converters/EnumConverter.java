/*
 * Turns one of three known enum types into its numeric id for use as a commons-beanutils
 * converter, ignoring the requested target type.
 */
package se.tortevio.interfaces.rmi.converters;

import org.apache.commons.beanutils.Converter;

import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.RoamLevel;

/**
 * Converter that converts enumeration to integer
 */
public class EnumConverter implements Converter{

	/**
	 * Converter that converts enumeration to integer
	 */
	@Override
	public Object convert(Class type, Object value) {
		if(value == null) {
			return null;
		}
		// An Integer is returned as it is, so a value that is already an id passes through again;
		// any type other than those checked below raises IllegalArgumentException.
		if (value instanceof Integer ) {
			return value;
		} else {
			if (value instanceof RoamLevel) {
				return ((RoamLevel)value).getId();
			} else {
				if (value instanceof ESLState) {
					return ((ESLState)value).getId();
				} else {
					if (value instanceof ESLBatteryState) {
						return ((ESLBatteryState)value).getId();
					} else {						
						throw new IllegalArgumentException("Unsupported type: " + value.getClass());
					}
				}
			}
		}
	}

}
