/*
 * Casts a request's data, without checking, to the type the caller expects, so a wrong type fails
 * only where the result is used; calling it runs getData and any pending preparation.
 */
package se.tortevio.plframetransmission.request;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PLFTRequestDataFactory<T> {

	private static final Logger LOG = LogManager.getLogger(PLFTRequestDataFactory.class);
	@SuppressWarnings("unchecked")
	public static <T> T getData(PLFTRequest plftRequest) {
		return (T) plftRequest.getData();
	}
}
