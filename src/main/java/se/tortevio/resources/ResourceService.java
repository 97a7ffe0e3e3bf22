package se.tortevio.resources;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Service used to deal with resources.
 */
public interface ResourceService {

	/**
	 * Get all the properties for the present locale
	 * will fall back to root properties if all not found for requested locale.
	 *
	 * @param locale The locale to fetch for.
	 * @return All the properties read.
	 */
	Map<String, String> getProperties(Locale locale);

	/**
	 * Get all the properties for the present locale
	 * will NOT fall back to root properties if all not found for requested locale.
	 *
	 * @param locale The locale to fetch for.
	 * @return All the properties read.
	 */
	Map<String, String> getPropertiesNoDefaultFallback(Locale locale);

    /**
     * Get a resource bundle which can be handed over to classes that expects a ResourceBundle.
     *
     * @param locale Locale to get resource bundle for
     * @return ResourceBundle set up with resources for the request locale
     */
	ResourceBundle getResourceBundle(Locale locale);

    /**
     * Get all available locales for this system.
     *
     * @return List of locales that are available in the system.
     */
	List<Locale> getAvailableLocales();

    /**
     * Update/add resources for specified Locale
     *
     * @param resources resources to be added
     * @param locale Locale to update resources for
     */
	void updateResources(Properties resources, Locale locale);

    /**
     * Delete resources for a given Locale
     *
     * @param locale Locale to delete resources for
     */
	void deleteResources(Locale locale);

}
