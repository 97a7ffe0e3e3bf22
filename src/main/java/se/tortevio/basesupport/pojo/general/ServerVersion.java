/*
 * Four strings, set together through the all-arguments constructor in the order version, revision,
 * versionTitle, buildNumber; @Data also adds setters.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The server's version as read by VersionParser from the server's manifest.
 */
@Data
@AllArgsConstructor
public class ServerVersion implements Serializable {

    private static final long serialVersionUID = 1L;

    private String version;
    private String revision;
    private String versionTitle;
    private String buildNumber;
}
