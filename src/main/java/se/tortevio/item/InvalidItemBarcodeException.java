/*
 * Item exception for an invalid item barcode, carrying only a message.
 */
package se.tortevio.item;

import se.tortevio.esl.item.exception.ItemException;

public class InvalidItemBarcodeException extends ItemException {
	private static final long serialVersionUID = 1L;

	public InvalidItemBarcodeException(String message) {
		super(message);
	}

}
