/*
 * BSException subtype built either with a message passed to BSException or with no arguments at
 * all.
 */
package se.tortevio.infrastructure.basestation;

import se.tortevio.basesupport.exceptions.BSException;

public class MaxNoOfTransceiversLimitExceededException extends BSException {

	private static final long serialVersionUID = 1L;
	
	public MaxNoOfTransceiversLimitExceededException(String msg) {
		super(msg);
		
	}
	

	public MaxNoOfTransceiversLimitExceededException() {
	}
	
}
