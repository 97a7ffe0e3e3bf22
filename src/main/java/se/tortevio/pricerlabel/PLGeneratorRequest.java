/*
 * Work item carried by the generator queue, giving access to its PLRequest.
 */
package se.tortevio.pricerlabel;

import se.tortevio.pricerlabel.request.PriorityChangeRequester;

public interface PLGeneratorRequest extends PriorityChangeRequester {
    PLRequest getRequest();
}
