/*
 * Serves localized key/value texts by combining a classpath resource bundle with per-language rows
 * that are read and written through ResourceEntryRepository. getProperties starts from the
 * bundle's keys and lets database entries for the locale's language overwrite them.
 * getPropertiesNoDefaultFallback returns only one of the two sources. getResourceBundle wraps the
 * merged map in the inner bundle class so it can be passed to APIs that expect a ResourceBundle.
 * Updates and deletes go straight to the repository inside a transaction.
 */
package se.tortevio.resources;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.jpa.entity.ResourceEntry;
import se.tortevio.jpa.repositories.ResourceEntryRepository;

/**
 * Service used to deal with resources
 *
 * @see ResourceService for more documentation
 */
@Service("ResourceService")
public class ResourceServiceImpl implements ResourceServiceInternal {

	private final ResourceEntryRepository resourceEntryRepository;

	@Autowired
	public ResourceServiceImpl(ResourceEntryRepository resourceEntryRepository) {
		this.resourceEntryRepository = resourceEntryRepository;
	}

	@Override
	public Map<String, String> getProperties(Locale locale) {
        Map<String, String> propertiesFromPropertyFile = getPropertiesFromPropertyFile(locale);

        // The root locale returns the bundle values alone. Any other locale is looked up in the
        // database by its language code only, so en_US and en_GB read the same rows.
        if (locale.equals(Locale.ROOT)) {
			return propertiesFromPropertyFile;
		} else {
			List<ResourceEntry> allResources = resourceEntryRepository.findAllByLocale(locale.getLanguage());
			// Collectors.toMap throws IllegalStateException if the repository returns two entries
			// with the same key for one language.
			final Map<String, String> localeResources = allResources.stream()
					.collect(Collectors.toMap(ResourceEntry::getKey, ResourceEntry::getValue));
			// Database values replace bundle values: if the bundle has greeting=Hello and the sv
			// rows hold greeting=Hej, the merged map for sv contains Hej.
			propertiesFromPropertyFile.putAll(localeResources);
		}

		return propertiesFromPropertyFile;
	}

	@Override
	public Map<String, String> getPropertiesNoDefaultFallback(Locale locale) {
		if(locale.equals(Locale.ROOT)) {
			return getPropertiesFromPropertyFile(locale);
		} else {
			List<ResourceEntry> allResources = resourceEntryRepository.findAllByLocale(locale.getLanguage());
			return allResources.stream()
					.collect(Collectors.toMap(ResourceEntry::getKey, ResourceEntry::getValue));
		}
	}

	@Override
	public ResourceBundle getResourceBundle(Locale locale) {
        return new PricerResourceBundle(getProperties(locale));
	}

	private Map<String, String> getPropertiesFromPropertyFile(Locale locale) {
		// getBundle resolves the most specific bundle for the locale, and its keySet includes keys
		// inherited from parent bundles, so the map holds the whole fallback chain.
		ResourceBundle pricer = ResourceBundle.getBundle("pricer", locale);
		return pricer.keySet().stream()
                .collect(Collectors.toMap(s -> s,
                        s -> pricer.getString(s)));
	}

	@Override
	public List<Locale> getAvailableLocales() {
		final List<Locale> locales = resourceEntryRepository.getAvailableLocales().stream()
				.map(Locale::new)
				.collect(Collectors.toList());
		// English is always offered: if no stored language is en, Locale.US is appended to the
		// list.
		if(locales.stream().noneMatch(locale1 -> locale1.getLanguage().equals(new Locale("en").getLanguage()))) {
			locales.add(Locale.US);
		}
		return locales;
	}

	@Override
	@Transactional
	public void updateResources(Properties resources, Locale locale) {
		// Keys and values are cast to String, so a Properties holding other types fails with
		// ClassCastException. The transaction covers every update made in this loop.
		resources.forEach((s, o) -> resourceEntryRepository.updateResource((String) s, locale.getLanguage(), (String) o));
	}

	@Override
	@Transactional
	public void deleteResources(Locale locale) {
		resourceEntryRepository.deleteAllByLocale(locale.getLanguage());
	}

    public class PricerResourceBundle extends ResourceBundle {
        Map<String, Object> map;

        public PricerResourceBundle(Map<String, String> map) {
            this.map = map.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey,
                            entry -> entry.getValue()));
        }

        @Override
        protected Object handleGetObject(String s) {
            // Returning null for an unknown key makes ResourceBundle.getObject, with no parent
            // set, throw MissingResourceException.
            return map.get(s);
        }

        @Override
        public Enumeration<String> getKeys() {
            return Collections.enumeration(map.keySet());
        }
    }
}
