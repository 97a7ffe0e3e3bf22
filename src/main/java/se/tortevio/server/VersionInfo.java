/*
 * Serializable wrapper of one version map. Lombok generates the accessors and equality, and the
 * constructor stores the given map without copying it.
 */
package se.tortevio.server;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Versions of the server's parts, keyed by part name, e.g. "Java" to "1.8.0_402".
 */
@Data
@AllArgsConstructor
public class VersionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> allVersions;
}
