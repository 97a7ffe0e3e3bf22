package se.tortevio.plframetransmission;

import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.plframetransmission.roam.IRoamArbitrator;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * This is the public interface to accessing the Transmission system <BR>
 * <BR>
 * Responsibilities:<BR>
 * Entire ESL Transmission Subsystem:<BR>
 * Central transmit queue for requests and management thereof<BR>
 * Mapping of Esl and next transmit times<BR>
 * Provide access to the roam system
 * 
 **/
public interface TransmissionRequestServiceInternal extends TransmissionRequestService
{
	/**
	 * Resets the waiting counters to zero, so it belongs before any request is counted.
	 */
	void initializeStatusCounters();

	/**
	 * Hands the request to the roam arbitrator instead of a trx group queue.
	 */
	void addRequestToRoam(PLFTRequest plftuRequest) throws TransmissionRequestAddException;
	
	/**
	 * Exposes the single arbitrator instance owned by the service.
	 */
	public IRoamArbitrator getRoamArbitrator();
	
	/**
	 * Add a new PLFTRequest item
	 * 
	 * @param plftuRequest the request to add
	 */
	void addRequestNoRetransmit(PLFTRequest plftuRequest) throws TransmissionRequestAddException;

	/**
	 * Add a new PLFTRequest item
	 * 
	 * @param plftuRequest the request to add
	 */
	void addRequest(PLFTRequest plftuRequest) throws TransmissionRequestAddException;

	/**
	 * Remove a request
	 * 
	 * @param plftuRequest the request to remove
	 */
	void removeRequest(PLFTRequest plftuRequest) throws TransmissionRequestAddException;

	/**
	 * Completes a request by unregistering it, updating counters, and passing the response on for
	 * price label processing.
	 */
	void onResponseReceived(PLFTResponse response);
}
