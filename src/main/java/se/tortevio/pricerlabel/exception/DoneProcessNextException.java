/*
 * Checked exception carrying a PLRequest, so whoever catches it can read that request back via
 * getRequest.
 */
package se.tortevio.pricerlabel.exception;

import se.tortevio.pricerlabel.PLRequest;

public class DoneProcessNextException extends Exception {

	private final PLRequest request;

	public DoneProcessNextException(String message, PLRequest request) {
		super(message);
		this.request = request;
	}

	public PLRequest getRequest() {
		return request;
	}

}
