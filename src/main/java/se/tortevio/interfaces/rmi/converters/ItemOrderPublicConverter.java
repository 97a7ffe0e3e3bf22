/*
 * Builds a public item-order bean, 5.0 or 4.7 depending on the version given at construction, and
 * fills it from the internal object. Properties are matched by name through copyProperties, and
 * every value goes through the ConvertUtilsBean passed in, so nested fields are turned into public
 * types by the converters registered in it.
 */
package se.tortevio.interfaces.rmi.converters;

import java.beans.ConstructorProperties;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.interfaces.public_4_7.ItemOrder_4_7;
import se.tortevio.interfaces.public_5_0.ItemOrder_5_0;

public class ItemOrderPublicConverter implements PublicApiConverter {
	
    private static final Logger log = LogManager.getLogger(ItemOrderPublicConverter.class);
    
    private final ConvertUtilsBean cub;
	private final Version version;
	
	@Override
	public Object convert(Class type, Object value) {
		if(value == null) {
			return null;
		}
		Object target = null;
		switch (version) {
    		case R5_0:  		
    			target = new ItemOrder_5_0();
    			break;
    		case R4_7: 			
    			target = new ItemOrder_4_7();
    			break;
    		default: break;
		}
		
		BeanUtilsBean bean = new BeanUtilsBean(cub);
		try {
			// Reflection failures are logged with the cause and rethrown as
			// IllegalArgumentException carrying only the cause's message.
			bean.copyProperties(target, value);
			return target;
		} catch (IllegalAccessException | InvocationTargetException e) {		
			log.error("L65677 : Error when copying properties.", e);
			throw new IllegalArgumentException("Error when copying properties: " + e.getMessage());			
		}
	}
	
	@ConstructorProperties({"cub", "version"})
	public ItemOrderPublicConverter(ConvertUtilsBean cub, Version version) {
		this.cub = cub;
		this.version = version;
	}
}
