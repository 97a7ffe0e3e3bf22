/*
 * A PLFTRequestDataD1 with no behaviour of its own; it only passes its request on to the D1
 * constructor.
 */
package se.tortevio.plframetransmission.request;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PLFTRequestDataBroadcast extends PLFTRequestDataD1 {
	private static final Logger LOG = LogManager.getLogger(PLFTRequestDataBroadcast.class);

	public PLFTRequestDataBroadcast(PLFTRequest plftRequest) {
		super(plftRequest);
	}
}
