/*
 * BSException subtype with only a no-argument constructor, catchable apart from other
 * BSExceptions.
 */
package se.tortevio.infrastructure.basestation;

import se.tortevio.basesupport.exceptions.BSException;

public class InvalidValueInStartupFileException extends BSException{

	private static final long serialVersionUID = 1L;
	
	public InvalidValueInStartupFileException() {
		super();
	}
	

}
