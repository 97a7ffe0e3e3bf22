package se.tortevio.esl.security;

import se.tortevio.commons.enums.RegistrationStatus;

/**
 * Service used for server communication.
 */
public interface EslSecurityService {

	/**
	 * Register a server
	 * 
	 * @param baseUrl
	 *            Base URL for the server
	 * @param eslUsername
	 *            Username
	 * @param eslPassword
	 *            Password
	 * @param registerToken
	 *            Registration token
	 * @param securityLevel
	 *            Security level
	 * @param storeUuid
	 *            Store UUID
	 * @return Registration status
	 */
	RegistrationStatus registerServer(String baseUrl, String eslUsername, String eslPassword, String registerToken, int securityLevel,
			String storeUuid);

}
