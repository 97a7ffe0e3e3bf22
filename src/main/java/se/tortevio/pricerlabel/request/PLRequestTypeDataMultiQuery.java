/*
 * Mutable holder for a count and four recorded boolean responses, which are tested for strictly
 * alternating patterns.
 */
package se.tortevio.pricerlabel.request;

import java.util.Arrays;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public abstract class PLRequestTypeDataMultiQuery extends PLRequestTypeDataNoOp {

	private int count;
	private boolean[] responses = new boolean[4];

	// true, false, true, false
	public boolean isAlternatingEven(){
		// Reads indices 0 to 3, so a shorter array set through the setter throws
		// ArrayIndexOutOfBoundsException.
		return responses[0] && !responses[1] && responses[2] && !responses[3];
	}

	// false, true, false, true
	public boolean isAlternatingOdd(){
		return !responses[0] && responses[1] && !responses[2] && responses[3];
	}
}
