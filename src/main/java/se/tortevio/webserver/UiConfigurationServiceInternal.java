/*
 * Adds JSON import and raw entity access to the UI configuration service for internal callers.
 */
package se.tortevio.webserver;

import java.io.InputStream;
import java.util.List;

import se.tortevio.jpa.entity.UiConfiguration;

public interface UiConfigurationServiceInternal extends UiConfigurationService {
    void importFromInputStream(InputStream inputStream);
    List<se.tortevio.jpa.entity.UiConfiguration> getAllFromDb();
}
