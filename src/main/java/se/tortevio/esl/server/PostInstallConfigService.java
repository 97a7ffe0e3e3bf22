/*
 * Applies a one-time configuration file left in place by an installer.
 */
package se.tortevio.esl.server;

public interface PostInstallConfigService {

	void applyPostInstallConfig();

}
