/*
 * Common view of a UI setting, implemented by UiConfigurationEnum for the built-in defaults.
 */
package se.tortevio.commons.web;

import java.util.List;

/**
 * A web UI setting: a key within a category, with its values in order.
 */
public interface UiConfiguration {

    ConfigurationCategory getCategory();

    String getKey();

    List<String> getValue();
}
