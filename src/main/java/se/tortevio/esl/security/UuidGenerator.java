package se.tortevio.esl.security;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.UUID;

/**
 * UUID generator interface
 */
public interface UuidGenerator {

	/**
	 * Generates a UUID.
	 * 
	 * @return UUID
	 */
	UUID generateStoreUuid();

	/**
	 * Generates a UUID based on a specific network interface.
	 * 
	 * @param networkInterface
	 *            Network interface
	 * @return UUID
	 * @throws SocketException
	 *             Failure
	 */
	UUID generateStoreUuid(NetworkInterface networkInterface) throws SocketException;
}
