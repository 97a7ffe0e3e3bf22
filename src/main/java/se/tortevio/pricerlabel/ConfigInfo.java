package se.tortevio.pricerlabel;

import java.beans.ConstructorProperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;

/**
 * 
 * Helper class which reads data to be tracked and managed from GUI.
 * 
 */
@Service(value = "ConfigInfo")
public class ConfigInfo {

	private static final Logger logger = LogManager.getLogger(ConfigInfo.class);
	/**
	 * Whether the KEYCODE parameter is {@code ON}
	 */
	public boolean isKeycodeSwitchOn() {
		// Case-insensitive match; any value other than "on", including a null one, counts as off.
		return "on".equalsIgnoreCase(systemParameters.getString(SystemParameters.KEYCODE_SWITCH));
	}

	/**
	 * Number of threads used to process the incoming responses
	 */
	public int getResponseProcessorThreadCount() {
		// Read through on every call, not cached here.
		return systemParameters.getInt(SystemParameters.NUM_PL_RESPONSE_PROCESSOR_THREADS);
	}

	private final SystemParameterInternal systemParameters;
	
	/**
	 * Gives the constructor argument name for bean wiring by name.
	 */
	@ConstructorProperties("systemParameter")
	public ConfigInfo(SystemParameterInternal systemParameter) {
		this.systemParameters = systemParameter;
	}
}
