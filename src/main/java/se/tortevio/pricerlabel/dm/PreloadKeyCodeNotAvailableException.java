/*
 * Checked exception thrown when no preload key code can be allocated.
 */
package se.tortevio.pricerlabel.dm;

public class PreloadKeyCodeNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public PreloadKeyCodeNotAvailableException(String message) {
		super(message);
	}
}
