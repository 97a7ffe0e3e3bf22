package se.tortevio.prc_new.installer.compability;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationService;

/**
 * Installs the file part of a Prc archive: every entry outside META-INF is unpacked into the
 * install folder (those under Files/ without that prefix), the database scripts among them are
 * run in order and then deleted, the layout files are compiled, and the ESL configuration is
 * reloaded from the updated database.
 */
public class PrcOldStyleInstaller {

	private static final Logger log = LogManager.getLogger(PrcOldStyleInstaller.class);

	/**
	 * Returns false when the archive cannot be unpacked, a database script fails, or the ESL
	 * configuration cannot be reloaded.
	 */
	public boolean startInstallUserConfiguration(String prcFilePath, String installDir, ESLConfigurationService configService) {
		try {
			unpack(prcFilePath, installDir);
		} catch (IOException e) {
			log.error("L45243 : Could not unpack Prc archive {}: {}", prcFilePath, e.getMessage(), e);
			return false;
		}

		DatabaseOperations databaseOperations = new DatabaseOperations();
		boolean scriptsExecuted = databaseOperations.executeDatabaseScripts(installDir);
		databaseOperations.deleteDatabaseScripts(installDir);

		new LayoutAndDeviceFileOperations().addLayoutAndDeviceFile();

		if (!scriptsExecuted) {
			return false;
		}
		try {
			configService.clearAndReload();
		} catch (Exception e) {
			log.error("L45244 : Could not reload the ESL configuration after the Prc install: {}", e.getMessage(), e);
			return false;
		}
		log.info("L45245 : Prc archive {} installed into {}", prcFilePath, installDir);
		return true;
	}

	/**
	 * Entry names may use either separator, since archives are made on Windows too.
	 */
	private void unpack(String prcFilePath, String installDir) throws IOException {
		try (ZipFile zipFile = new ZipFile(prcFilePath)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = FilenameUtils.separatorsToUnix(entry.getName());
				if (name.startsWith("META-INF/")) {
					continue;
				}
				// The creator stores home files as "Files/<path under the home>".
				if (name.startsWith("Files/")) {
					name = name.substring("Files/".length());
				}
				File target = new File(installDir, FilenameUtils.separatorsToSystem(name));
				if (!target.getCanonicalFile().toPath().startsWith(new File(installDir).getCanonicalFile().toPath())) {
					throw new IOException("Entry " + entry.getName() + " lies outside the install folder");
				}
				if (entry.isDirectory() || name.endsWith("/")) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (InputStream in = zipFile.getInputStream(entry)) {
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
