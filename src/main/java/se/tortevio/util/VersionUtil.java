/*
 * Exposes the system version details and the version entries of the server's jar files.
 */
package se.tortevio.util;

import java.util.List;

import se.tortevio.basesupport.pojo.general.SystemVersion;
import se.tortevio.basesupport.pojo.general.VersionEntry;

public interface VersionUtil {

    SystemVersion getSystemVersion();

    List<VersionEntry> getServerJarVersions();

}
