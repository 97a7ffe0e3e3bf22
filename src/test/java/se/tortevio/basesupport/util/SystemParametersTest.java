/*
 * Checks the SystemParameters enum. `exists` matches a key only by its exact name, case included.
 * Every constant has its own key, and a default of one of the six types the getters read.
 */
package se.tortevio.basesupport.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SystemParametersTest {

    @Test
    public void onlyKnownKeyNamesExist() {
        assertTrue(SystemParameters.exists("STORE_UUID"));
        assertFalse(SystemParameters.exists("store_uuid"));
        assertFalse(SystemParameters.exists("NO_SUCH_PARAMETER"));
    }

    @Test
    public void everyKeyIsUniqueAndEveryDefaultHasAGetterType() {
        Set<String> keys = new HashSet<>();
        for (SystemParameters parameter : SystemParameters.values()) {
            // Set.add returns false on a repeated key, and the key is passed as the failure
            // message, so the assertion names the duplicate.
            assertTrue(parameter.getKey(), keys.add(parameter.getKey()));
            Object value = parameter.getDefaultValue();
            assertTrue(parameter.getKey(), value instanceof String || value instanceof Integer || value instanceof Long
                    || value instanceof Boolean || value instanceof Float || value instanceof Double);
        }
    }
}
