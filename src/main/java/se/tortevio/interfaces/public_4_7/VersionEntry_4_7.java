/*
 * One element of getServerJarVersions; both fields are strings and start null.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;

import lombok.Data;

/**
 * Version of one server module.
 */
@Data
public class VersionEntry_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String module;
    private String version;
}
