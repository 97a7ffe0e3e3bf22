package se.tortevio.pda;

import se.tortevio.Remote.RemotePDAConfig;

/**
 * PDAConfiguration service.
 * Manages PDA configuration.
 */
public interface PDAConfigurationService {

	/**
	 * Returns the pda configuration: the defaults overridden by the stored values.
	 *
	 * @return                 {@link RemotePDAConfig}
	 */
	RemotePDAConfig getPDAConfig();

	/**
	 * Updates pda configuration.
	 * Stores all settings and replaces all stored ConfigItemProperty entries.
	 *
	 * @param config         {@link RemotePDAConfig}
	 */
	void updatePDAConfig(RemotePDAConfig config);

	/**
	 * Returns the URL encoded version of the server.
	 *
	 * @return {@link String}
	 */
	String getCacheVersion();

}
