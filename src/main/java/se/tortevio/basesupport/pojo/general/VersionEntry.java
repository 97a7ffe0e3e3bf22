/*
 * Serializable pair of module name and version string, built empty and set field by field, or
 * filled at once by the all-arguments constructor in field order.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The version of one module of the server.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VersionEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String module;
    private String version;
}
