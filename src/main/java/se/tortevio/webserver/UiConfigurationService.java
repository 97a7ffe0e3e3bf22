/*
 * Reads and replaces the UI configuration entries, each a category and key with a list of string
 * values. It also exposes lookups that read specific entries as filter maps or flags.
 */
package se.tortevio.webserver;

import java.util.List;
import java.util.Map;

import se.tortevio.commons.web.UiConfiguration;
import se.tortevio.commons.web.UiConfigurationEnum;

public interface UiConfigurationService {

    List<UiConfiguration> getUiConfiguration();
    void saveUiConfiguration(List<? extends UiConfiguration> uiConfig);
    UiConfiguration getUiConfiguration(UiConfigurationEnum configuration);

    /**
     * =================== <<< BELOW BUSINESS LOGIC IN SERVICE >>> =====================
     */
    Map<String, String> getItemIdFilters();

    Map<String, String> getPadWithLeadingZerosRules();

    boolean isTruncateLeadingZeros();
}
