package se.tortevio.pricerlabel;

import se.tortevio.plframetransmission.response.PLFTResponse;

/**
 * Time tracker interface for ESLs. Calculate spent time between request and response.
 * 
 *
 */
public interface EslTimeTracker {

	void trackRequest(final PricerLabel pricerLabel, final PLRequest plRequest);

	void trackResponse(final PricerLabel pricerLabel, final PLFTResponse response);

}
