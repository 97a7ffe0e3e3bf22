/*
 * Gathers version information for the server. The server version comes from VersionParser, the
 * Java version from the java.version property and the database version from a new connection's
 * metadata. Nothing is cached, so each call that needs the database version opens and frees one
 * connection. Results are returned as a SystemVersion or as string maps wrapped in VersionInfo.
 */
package se.tortevio.util;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.general.ServerVersion;
import se.tortevio.basesupport.pojo.general.SystemVersion;
import se.tortevio.basesupport.pojo.general.VersionEntry;
import se.tortevio.basesupport.pojo.general.VersionParser;
import se.tortevio.commons.version.JarVersionParser;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.server.VersionInfo;

@Service("VersionUtil")
public class VersionUtilImpl implements VersionUtilInternal {

	private final IDBFactory dbFactory;

    @Autowired
	public VersionUtilImpl(IDBFactory dbFactory){
        this.dbFactory = dbFactory;
    }

	@Override
	public VersionInfo getVersionInfo() {
		Map<String, String> versionInfo = new HashMap<>();
		// The database version is stored under the "MySQL" key whatever product the connection
		// reports.
		versionInfo.put("MySQL", getDbVersion(dbFactory));
		versionInfo.put("Java", getJavaVersion());
		return new VersionInfo(versionInfo);
	}

	@Override
	public VersionInfo getVersionAndBuildNumber() {
		Map<String, String> versionInfo = new HashMap<>();
        SystemVersion version = getSystemVersion();
		// This builds a full SystemVersion, including the database lookup, but keeps only the
		// version and build number.
		versionInfo.put("Version", version.getVersion());
		versionInfo.put("Build-Number", version.getBuildNumber());
		return new VersionInfo(versionInfo);
	}

    @Override
    public SystemVersion getSystemVersion() {
        ServerVersion serverVersion = VersionParser.getServerVersion();
        return new SystemVersion(serverVersion.getVersion(), serverVersion.getRevision(),
                serverVersion.getVersionTitle(), getJavaVersion(), getDbVersion(dbFactory),
                serverVersion.getBuildNumber());
    }

    @Override
    public List<VersionEntry> getServerJarVersions() {
        return JarVersionParser.getVersions();
    }

	private static String getDbVersion(IDBFactory dbFactory){
        // This fallback is returned when opening the connection or reading its metadata throws
        // SQLException.
        String version = "Unknown Version";
        IConnection connection = null;
        try {
            connection = dbFactory.createConnection();
            version = connection.getMetaData().getDatabaseProductVersion();
        } catch (SQLException e) {
            // Keeps initial version
        } finally {
            // Runs in finally so the connection is released on failure too; connection is still
            // null here if createConnection threw.
            dbFactory.freeConnection(connection);
        }
        return version;
	}

	private static String getJavaVersion(){
		return System.getProperty("java.version");
	}
}
