/*
 * Serializable holder of the server's version strings; it has only the implicit no-argument
 * constructor, so the property copy fills it through the setters @Data generates.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;

import lombok.Data;

/**
 * Server version information; filled by a property copy from the version util.
 */
@Data
public class SystemVersion_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String version;
    private String revision;
    private String versionTitle;
    private String javaVersion;
    private String dbVersion;
    private String buildNumber;
}
