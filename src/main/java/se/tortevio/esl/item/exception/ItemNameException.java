/*
 * Checked exception with a message and, optionally, the cause it wraps.
 */
package se.tortevio.esl.item.exception;

public class ItemNameException extends Exception {

	public ItemNameException( String message ) {
		super( message );
	}

	public ItemNameException( String message, Throwable cause ) {
		super( message, cause );
	}

}
