package se.tortevio.esl.security;

import java.util.UUID;

import se.tortevio.basesupport.misc.InitializationException;

/**
 * Service used to work with store UUID
 */
public interface UuidService {

	/**
	 * Initiation of the uuid service.
	 * 
	 * @throws InitializationException
	 *             If no store UUID could be generated
	 */
	void initialize() throws InitializationException;

	/**
	 * Verify server UUID.
	 * 
	 * @return true if UUID valid
	 */
	boolean verifyStoreUUID();

	/**
	 * Validate UUID.
	 * 
	 * @param uuid
	 *            UUID to validate
	 * @return true if UUID valid
	 */
	boolean validateUUID(UUID uuid);
}
