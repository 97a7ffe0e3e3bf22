package se.tortevio.textfileadaptor;

import java.io.InputStream;
import java.util.List;

import se.tortevio.jpa.entity.TextAdapterConfiguration;

/**
 * Stores text adapter configurations. Import merges by alias. Save returns the new id. Update is
 * keyed by the tab id of the given ConfigData.
 */
public interface TextAdapterConfigService {

    /**
     * Returns all maintained text adapter configurations
     * @return All maintained text adapter configurations
     */
    List<TextAdapterConfiguration> getAllConfigurations();

    /**
     * Imports and save all Text Adapter configurations from a InputStream containing json data
     * @param inputStream The InputStream containing Text Adapter configurations
     */
    void importFromInputStream(InputStream inputStream);

    /**
     * Delete a text adapter configuration based on its id
     * @param id The id of the configuration to be deleted
     */
    void deleteConfiguration(long id);

    /**
     * Persist a new text adapter configuration
     * @param configuration The configuration
     */
    Long saveConfiguration(ConfigData configuration);

    /**
     * Update an existing text adapter configuration
     * @param configuration The configuration
     */
    void updateConfiguration(ConfigData configuration);

}
