package se.tortevio.global;

/**
 * The ServerPropertyService interface is used to set/get parameters that should be available
 * globally by modules within the server. It represents a wrapper around java.util.Properties
 * but does not extend it.
 */
public interface ServerPropertyServiceInternal extends ServerPropertyService {
	/**
	 * Gets a property from the properties with the specified key.
	 * The method returns null if the property is not found.
	 * @param key the key of the property
	 * @return the specified property
	 */
	public String getProperty(String key);
	
	/**
	 * Gets a property from the properties with the specified key. The method
	 * returns defaultValue if the property is not found.
	 * @param key the key of the property
	 * @param defaultValue the value returned if the property is not found.
	 * @return the specified property
	 */
	public String getProperty(String key, String defaultValue);

	/**
	 * Sets a property with the specified key and value.
	 * @param key the key of the property
	 * @param value the value of the property
	 * @return the previous value of the property, or null if it did not have one
	 */
	public Object setProperty(String key, String value);
	
	/**
	 * Reloads properties from the database
	 */
	public void reload();
}
