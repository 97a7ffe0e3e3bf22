/*
 * Copies an internal roam-info bean into a new public API bean of the version chosen at
 * construction, 5.0 or 4.7. Commons-beanutils copies each readable source property to the
 * same-named writable target property. Each value passes through the supplied ConvertUtilsBean, so
 * the converters registered there decide how nested values become public types.
 */
package se.tortevio.interfaces.rmi.converters;

import java.beans.ConstructorProperties;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.interfaces.public_4_7.ESLRoamInfo_4_7;
import se.tortevio.interfaces.public_5_0.ESLRoamInfo_5_0;

public class ESLRoamInfoPublicConverter implements PublicApiConverter {
	
    private static final Logger log = LogManager.getLogger(ESLRoamInfoPublicConverter.class);
    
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
    			target = new ESLRoamInfo_5_0();
    			break;
    		case R4_7: 			
    			target = new ESLRoamInfo_4_7();
    			break;
    		default: break;
		}
		
		// A new BeanUtilsBean per call uses the shared registry in cub for conversion, so
		// conversions here follow whatever is registered there.
		BeanUtilsBean bean = new BeanUtilsBean(cub);
		try {
			bean.copyProperties(target, value);
			return target;
		} catch (IllegalAccessException | InvocationTargetException e) {		
			log.error("L65678 : Error when copying properties.", e);
			throw new IllegalArgumentException("Error when copying properties: " + e.getMessage());
		} 		
	}
	
	@ConstructorProperties({"cub", "version"})
	public ESLRoamInfoPublicConverter(ConvertUtilsBean cub, Version version) {
		this.cub = cub;
		this.version = version;
	}
}
