/*
 * Produces the store UUID. A value from an environment variable wins if set; otherwise a
 * time-based UUID is built from the 6-byte hardware address of a network interface. Generated
 * UUIDs are also written to user preferences under the store UUID key, which UuidServiceImpl later
 * accepts as valid.
 */
package se.tortevio.esl.security;

import com.fasterxml.uuid.EthernetAddress;
import com.fasterxml.uuid.Generators;
import com.fasterxml.uuid.NoArgGenerator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;
import java.util.prefs.Preferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.util.SystemParameters;

@Service("uuidgenerator")
public class UuidGeneratorImpl implements UuidGenerator {

	private static final Logger log = LogManager.getLogger(UuidGeneratorImpl.class);

	@Override
	public UUID generateStoreUuid() {
		try {
			// A UUID from the environment is returned as is and is not written to preferences.
			String environmentUuid = System.getenv("PRICER_STORE_UUID");
			if (environmentUuid != null) {
				return UUID.fromString(environmentUuid);
			}

			// The local host's interface is used only when it has a 6-byte hardware address;
			// otherwise a scan of all interfaces picks one.
			NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
			if (networkInterface == null
					|| networkInterface.getHardwareAddress() == null
					|| networkInterface.getHardwareAddress().length != 6) {
				networkInterface = getInternetConnectedInterface();
			}

			final UUID uuid = generateStoreUuid(networkInterface);

			if (uuid == null) {
				log.error("L46579 : Failed to generate UUID");
			} else {
				Preferences pref = Preferences.userNodeForPackage(UuidService.class);
				pref.put(SystemParameters.STORE_UUID.getKey(), uuid.toString());
			}
			return uuid;
		} catch (IOException e) {
			// Covers failure to resolve the local host or to read interface data; the method then
			// returns null.
			log.error("L52800 : Failed to generate UUID.", e);
		}
		return null;
	}

	/**
	 * Scans interfaces that have a 6-byte hardware address and returns the first one with a
	 * site-local address, such as 192.168.x.x. Failing that, it returns the first one seen with
	 * any non-loopback address, or null if none qualifies.
	 */
	private NetworkInterface getInternetConnectedInterface() throws SocketException {

		NetworkInterface fallbackInterface = null;

		final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
		while (networkInterfaces.hasMoreElements()) {
			final NetworkInterface networkInterface = networkInterfaces.nextElement();

			if (networkInterface.getHardwareAddress() != null && networkInterface.getHardwareAddress().length == 6) {

				Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();

				while (addresses.hasMoreElements()) {

					InetAddress address = addresses.nextElement();

					if (!address.isLoopbackAddress()) {

						if (address.isSiteLocalAddress()) {
							// Prefer an interface with a site-local address
							return networkInterface;
						} else if (fallbackInterface == null) {
							fallbackInterface = networkInterface;
						}
					}
				}
			}
		}
		return fallbackInterface;
	}

	@Override
	public UUID generateStoreUuid(NetworkInterface networkInterface) throws SocketException {

		if (networkInterface == null) {
			log.error("L46578 : No network interface found. " + "Unable to generate store UUID.");
			return null;
		}

		byte[] hardwareAddress = networkInterface.getHardwareAddress();
		if (hardwareAddress != null && hardwareAddress.length == 6) {
			// A time-based (version 1) UUID holds the hardware address in its node field, so UUIDs
			// generated from the same interface share a node value.
			final NoArgGenerator timesBasedGenerator = Generators.timeBasedGenerator(new EthernetAddress(hardwareAddress));
			return timesBasedGenerator.generate();
		} else {
			return null;
		}
	}

}
