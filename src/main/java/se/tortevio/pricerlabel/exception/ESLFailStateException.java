/*
 * Checked exception that also answers, through the DoNotReportFurtherErrors interface, whether
 * later errors should be held back.
 */
package se.tortevio.pricerlabel.exception;

import se.tortevio.basesupport.DoNotReportFurtherErrors;

/**
 * Special exception that will trigger the PricerLabel to enter ESL_FAIL state.
 */
public class ESLFailStateException extends Exception implements DoNotReportFurtherErrors{
	
	private static final long serialVersionUID = 1L;
	
	private boolean suppressFurtherErrors = false;
	
	public ESLFailStateException(String message) {
		super(message);
	}
	
	/**
	 * Only constructor that can set the flag; the message-only and message-with-cause constructors
	 * leave it false.
	 */
	public ESLFailStateException(String message, boolean suppressfurtherErrors) {
		super(message);
		this.suppressFurtherErrors = suppressfurtherErrors;
	}
	
	public ESLFailStateException(String message, Throwable cause) {
		super(message, cause);
	}

	@Override
	public boolean doNotReportFurtherErrors() {
		return suppressFurtherErrors;
	}
	
}
