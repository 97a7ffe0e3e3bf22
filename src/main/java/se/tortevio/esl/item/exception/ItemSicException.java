/*
 * Checked exception carrying only a message, outside ItemException's hierarchy.
 */
package se.tortevio.esl.item.exception;

public class ItemSicException extends Exception {

	private static final long serialVersionUID = 1L;

	public ItemSicException( String message ) {
		super( message );
	}

}
