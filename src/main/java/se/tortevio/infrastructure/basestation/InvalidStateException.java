/*
 * BSException subtype whose constructor takes a state and calls BSException's no-argument
 * constructor.
 */
package se.tortevio.infrastructure.basestation;

import se.tortevio.basesupport.exceptions.BSException;
import se.tortevio.basesupport.pojo.globalenum.BasestationState;

public class InvalidStateException extends BSException{

	private static final long serialVersionUID = 1L;
	
	public InvalidStateException(BasestationState oState) {
		super();

	}
	

}
