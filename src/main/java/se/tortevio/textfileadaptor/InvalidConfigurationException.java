/*
 * Checked exception carrying only a message about an invalid configuration.
 */
package se.tortevio.textfileadaptor;

public class InvalidConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	InvalidConfigurationException(String message) {
		super(message);
	}
}
