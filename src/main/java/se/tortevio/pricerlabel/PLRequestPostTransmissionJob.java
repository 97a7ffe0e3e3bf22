/*
 * Work to run after a request's transmission, given the shared common services.
 */
package se.tortevio.pricerlabel;

import se.tortevio.bootloader.CommonServices;

public interface PLRequestPostTransmissionJob {

	void execute(CommonServices commonServices);
}
