/*
 * Marks converters whose output depends on a public API release, R5_0 or R4_7.
 */
package se.tortevio.interfaces.rmi.converters;

import org.apache.commons.beanutils.Converter;

public interface PublicApiConverter extends Converter {
    public enum Version {
        R5_0,
        R4_7,
    }
}
