/*
 * Keeps a usable store UUID in the system parameters. verifyStoreUUID accepts the stored value or
 * generates a new one. A new value is stored, the cloud registration parameter is cleared and the
 * license is rebuilt. initialize fails when no UUID can be produced.
 */
package se.tortevio.esl.security;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;
import java.util.prefs.Preferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.license.LicenseServiceInternal;

@Service("UuidService")
public class UuidServiceImpl implements UuidService {

	private static final Logger log = LogManager.getLogger(UuidServiceImpl.class);

	private final SystemParameterInternal systemParameter;
	private final LicenseServiceInternal licenseService;
	private final UuidGenerator uuidGenerator;

	@Autowired
	public UuidServiceImpl(SystemParameterInternal systemParameter, LicenseServiceInternal licenseService, UuidGenerator uuidGenerator) {
		this.systemParameter = systemParameter;
		this.licenseService = licenseService;
		this.uuidGenerator = uuidGenerator;
	}

	@Override
	public void initialize() throws InitializationException {
		if (!verifyStoreUUID()) {
			throw new InitializationException("Unable to generate store UUID");
		}
	}

	@Override
	public boolean verifyStoreUUID() {
		final String uuid = systemParameter.getString(SystemParameters.STORE_UUID);
		// Missing, empty and rejected values all lead to regeneration. A false result means the
		// generator returned null and nothing was changed.
		if (uuid == null || uuid.length() == 0 || !validateUUID(UUID.fromString(uuid))) {
			log.info("L52802 : Generating new Store UUID.");
			UUID newUuid = uuidGenerator.generateStoreUuid();
			if (newUuid == null) {
				return false;
			} else {
				systemParameter.update(SystemParameters.STORE_UUID, newUuid.toString());
				// These two steps run only when a new UUID has been stored, never for an accepted
				// existing one.
				systemParameter.update(SystemParameters.CLOUD_REGISTRATION, "");
				licenseService.rebuildLicense();
			}
		}
		return true;
	}

	@Override
	public boolean validateUUID(UUID uuid) {
		// A random UUID (version 4, RFC 4122 variant) is accepted outright. Any other kind must
		// match the preferences value or this machine's hardware.
		if (uuid.variant() != 2 || uuid.version() != 4) {
			// Accept the UUID if it matches the one stored in the preferences
			Preferences pref = Preferences.userNodeForPackage(UuidService.class);
			if (!pref.get(SystemParameters.STORE_UUID.getKey(), "").equals(uuid.toString())) {

				try {
					// Otherwise accept it if its node matches a UUID generated from a local NIC
					Enumeration<NetworkInterface> enumNic = NetworkInterface.getNetworkInterfaces();
					while (enumNic.hasMoreElements()) {
						NetworkInterface nic = enumNic.nextElement();
						// A UUID generated for each interface carries that interface's hardware
						// address in its node field, so an equal node shows the UUID was made from
						// an interface of this host. Interfaces without a 6-byte address yield
						// null and are skipped.
						UUID generatedUUID = uuidGenerator.generateStoreUuid(nic);
						if (generatedUUID != null && generatedUUID.node() == uuid.node()) {
							return true;
						}
					}
				} catch (SocketException e) {
					log.error("E52801 : Failed to check UUIDs for network interfaces.");
				}
				return false;
			}
		}
		return true;
	}
}
