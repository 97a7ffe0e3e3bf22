/*
 * Extends the public poster service with the server-side calls for answering transmission
 * requests, passing responses on, tracking poster status and starting that tracking.
 */
package se.tortevio.poster;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public interface PosterServiceInternal extends PosterService
{

	public void addForTransmission(PLFTRequest rawReq) throws TransmissionRequestAddException;



	void sendResponse(PLFTResponse response);



	void registerPoster(ValidESLBarcode key);



	void unregisterPoster(ValidESLBarcode key);



	void start();

}
