/*
 * Checked exception that carries a message and, optionally, the underlying cause.
 */
package se.tortevio.esl.item.exception;

public class ItemException extends Exception {

	private static final long serialVersionUID = 1L;

	public ItemException( String message ) {
		super( message );
	}

	public ItemException( String message, Throwable cause ) {
		super( message, cause );
	}

}
