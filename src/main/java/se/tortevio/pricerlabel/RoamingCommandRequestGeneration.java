package se.tortevio.pricerlabel;

import se.tortevio.plframetransmission.request.PLFTRequest;

/**
 * Generates the requests used by the roaming commands.
 */
public interface RoamingCommandRequestGeneration {

    /**
     * Generates a roaming command request.
     *
     * @param plRequest     the request we are working on.
     *
     * @return the roaming request.
     */
    public PLFTRequest generateRequest(final PLRequest plRequest);

    /**
     * Generates a follow up request to a prepared data request.
     *
     * @param plRequest the request we are working on.
     *
     * @return the roaming follow up request.
     */
    public PLFTRequest generateFollowUpRequest(final PLRequest plRequest);
}
