/*
 * Checked exception carrying only a message; it extends Exception directly.
 */
package se.tortevio.esl.item.exception;

public class ItemSicIdExistsAsItemException extends Exception {

	private static final long serialVersionUID = 1L;

	public ItemSicIdExistsAsItemException( String message ) {
		super( message );
	}
}
