/*
 * ItemException subtype that also keeps the ItemId the failure refers to, so handlers can read it
 * back.
 */
package se.tortevio.esl.item.exception;

import se.tortevio.basesupport.pojo.iteminfo.ItemId;

public class ItemNotExistException extends ItemException {

	private static final long serialVersionUID = 1L;

	private ItemId itemId;

	public ItemNotExistException( String message, ItemId itemId ) {
		super( message );
		this.itemId = itemId;
	}

	public ItemId getItemId() {
		return itemId;
	}

}
