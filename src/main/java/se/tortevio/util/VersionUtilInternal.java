/*
 * Extends VersionUtil with two VersionInfo maps, one of runtime and database versions and one of
 * the version and build number.
 */
package se.tortevio.util;

import java.util.List;

import se.tortevio.basesupport.pojo.general.VersionEntry;
import se.tortevio.server.VersionInfo;

public interface VersionUtilInternal extends VersionUtil {

    VersionInfo getVersionInfo();

    VersionInfo getVersionAndBuildNumber();

    @Override
    List<VersionEntry> getServerJarVersions();

}
