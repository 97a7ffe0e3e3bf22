/*
 * Serializable holder of six version strings, usually built in one call to the all-arguments
 * constructor, whose parameters follow the field order below; Lombok adds getters, setters, equals
 * and hashCode.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The versions of the server, the Java runtime and the database.
 */
@Data
@AllArgsConstructor
public class SystemVersion implements Serializable {

    private static final long serialVersionUID = 1L;

    private String version;
    private String revision;
    private String versionTitle;
    private String javaVersion;
    private String dbVersion;
    private String buildNumber;
}
