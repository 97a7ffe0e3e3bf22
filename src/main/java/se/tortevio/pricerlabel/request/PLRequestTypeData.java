/*
 * Request type data that can act on a label request passed to it.
 */
package se.tortevio.pricerlabel.request;

import se.tortevio.pricerlabel.PLRequest;

public interface PLRequestTypeData {
	
	void process(PLRequest request);

}
