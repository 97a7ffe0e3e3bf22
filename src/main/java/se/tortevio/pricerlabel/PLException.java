/*
 * Checked exception carrying a message, optionally with a cause, and a fixed serialization version
 * id.
 */
package se.tortevio.pricerlabel;

import se.tortevio.basesupport.annotations.Obfuscation;

@Obfuscation
public class PLException extends Exception {
	private static final long serialVersionUID = 1L;

	public PLException(final String string) {
		super(string);
	}

	public PLException(final String string, final Throwable cause) {
		super(string, cause);
	}

}
