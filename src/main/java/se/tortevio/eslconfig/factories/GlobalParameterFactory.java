/*
 * Supplies store-wide parameter values by name, and the list of names separately.
 */
package se.tortevio.eslconfig.factories;

import java.util.List;
import java.util.Map;

/**
 * The store-wide parameters a field can show when an item has no value of its own.
 */
public interface GlobalParameterFactory {

    Map<String, String> getGlobalParameterMap();

    List<String> getGlobalParameterNames();
}
